/*
 * Lets the user create a new program entry, either a directory or an uploaded file, under a node
 * of the program tree, and reports the result to the caller. newProgram checks the form, then a
 * step-driven exchange runs over one short TCP connection: logon, "program add", and for files
 * "program putfile", a separate data-socket upload, and a final server confirmation. mcurStep
 * records which reply dealServerData is waiting for. strSendData holds the next command and is
 * exposed through getSendData; each enableContinue call moves the connection on. Replies come back
 * through notifyUI and upload events through notifyUIForDatSock, and finishNew packs the form
 * values into the activity result.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.LogonInfo;
import com.brarotro.data.ProgramDataMana;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.exchangedata.IBaseDataForDataSock;
import com.brarotro.exchangedata.INewProgramData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.net.tcp.data.DataSockThread;
import com.brarotro.net.tcp.data.HandleIDataTcpCallback;
import com.brarotro.net.tcp.data.IDataTcpCallback;
import com.brarotro.ui.fragment.ProgramManagerFragment;
import com.brarotro.util.UIUtil;

import java.io.File;

public class NewProgram extends Activity implements
		INewProgramData, IBaseDataForDataSock, ITcpCallback, IDataTcpCallback
{
	
	//打开方式:0 树形    1 列表
	int nEnternType = 0;
	//来自哪个目录添加
	int mPosition = -1;
	
	Handler mHandler;
	/**
	 * Rewritten before every enableContinue call, so it always holds the command for the step set
	 * in mcurStep.
	 */
	String strSendData;
	/**
	 * Steps used by dealServerData: 1 logon, 10 add, 11 putfile request, 12 upload confirmation,
	 * 20 abort after back press.
	 */
	int mcurStep = 1;
	
	//短连接tcp
	ShortConnectingThread mShortConnectingThread = null;
	
	//数据节点
	String mDataServerIp = "";
	/**
	 * Both the data server address and this port are filled by delOneData from the putfile reply,
	 * before startDataSock uses them.
	 */
	int mDataServerPort = 0;
	//节目ID
	int mProgramId = -1;
	//文件传输套接字
	DataSockThread mDataSockThread = null;
	
	/**
	 * Handed to the upload thread through getHandleForDataSock, while mHandler is handed out
	 * through getHandle.
	 */
	Handler mHandlerForDataSock = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_newprogram);
		
		//获取当前窗口要显示的数据
		Intent data = getIntent();
		if(null != data)
		{
			// Both extras are optional; the defaults -1 and 0 select tree mode with no position.
			mPosition = data.getIntExtra("DIRPOS_NEWPROGRAM_KEY", -1);
			nEnternType = data.getIntExtra("ENTERNTYPE_NEWPROGRAM_KEY", 0);
		}
		
		//创建handle
		mHandler = new HandleITcpCallback(this);
		mHandlerForDataSock = new HandleIDataTcpCallback(this);
		
		//当前模块名称
		Resources res = getResources();
		TextView tv = (TextView)findViewById(R.id.title_txtv_context);
		tv.setText(R.string.new_str);
		
		//初始化“确定”
		View button = findViewById(R.id.title_right_bt_id);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(mOnClickListener);
		tv = (TextView)findViewById(R.id.title_right_bt_txtview_id);
		tv.setText(R.string.confirm_str);
		
		//选文件
		findViewById(R.id.selmp3file_program_id).setOnClickListener(mOnClickListener);

		//初始化返回键
		findViewById(R.id.goback_imagev).setOnClickListener(mOnClickListener);
		
		((RadioGroup)findViewById(R.id.attri_program_id)).setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		//显示目录路径
		ProgramTreeBranch pb = null;
		ProgramDataMana pm = ProgramDataMana.getInstance();
		pb = pm.getCurParent();
		// Uses the same parent resolution as the login step of dealServerData, so the path shown
		// here is the parent the new entry will get unless the root box is checked.
		if(0 == nEnternType)
		{
			//树形管理
			pb = pb.mSun.get(mPosition);
		}
		else if(1 == nEnternType)
		{
			//文件管理
		}
		else
		{
			pb = null;
		}
		
		// When there is no parent node, the current-path label keeps its layout text.
		if(null != pb)
		{
			String curpath = pb.mstrProgramName;
			tv = (TextView)findViewById(R.id.curdirname_program_id);
			tv.setText(res.getString(R.string.curpath_str)+curpath);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		
		// Request code 0 matches the startActivityForResult call in the click handler. resultCode
		// is not checked, so any returned intent fills in the path.
		if(0==requestCode)
		//选择非目录文件的界面
		{
			if (null != data)
			{
				String strPath = data.getStringExtra("SELPATH_NEWPROGRAM_KEY");
				
				//选择的文件路径内容
				TextView et = (TextView) findViewById(R.id.filepath_program_id);
				et.setText(strPath);
				// The tag, not the displayed text, is what newProgram validates and what
				// startDataSock uploads.
				et.setTag(strPath);
				
				//取文件名称
				et = (EditText) findViewById(R.id.name_program_id);
				String strName = et.getEditableText().toString();
				// The name field is overwritten with the name derived from the chosen path,
				// replacing whatever the user typed.
				strName = UIUtil.getNameByFileFullPath(strPath);
				et.setText(strName);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch(id)
			{
				//新建
				case R.id.title_right_bt_id:
					newProgram();
					break;
				
				//选择文件
				case R.id.selmp3file_program_id:
					
					Intent it;
					
					it = new Intent(NewProgram.this, SelFileActivityCT.class);
					
					it.putExtra("FILESELECTTYPE_KEY", 1);
					// Code 0 routes the picker's answer to the first branch of onActivityResult.
					startActivityForResult(it, 0);
					
					break;
		
				case R.id.goback_imagev:
					finish();
					break;
					
				
			}
		}
	};
	
	RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId)
			{
				// A directory needs no file, so the file-picker row is hidden. Choosing the file
				// type shows it again.
				case R.id.dir_attri_program_id:
					View v = findViewById(R.id.mp3filepath_sel_program_id);
					v.setVisibility(View.GONE);
					break;
					
				case R.id.file_attri_program_id:
					v = findViewById(R.id.mp3filepath_sel_program_id);
					v.setVisibility(View.VISIBLE);
					break;
			}
		}
		
	};
	
	void newProgram()
	{
		//表单验证
		Resources res = getResources();
		
		//如果是文件，要验证是否有选中文件
		RadioButton rb = (RadioButton)findViewById(R.id.file_attri_program_id);
		// Only file entries need a path. A missing tag or a path that no longer exists on disk
		// stops creation with the same toast.
		if(rb.isChecked())
		{
			TextView tv = (TextView)findViewById(R.id.filepath_program_id);
			String filepath = (String)tv.getTag();
			if(TextUtils.isEmpty(filepath))
			{
				UIUtil.showToast(res.getString(R.string.mp3filepath_err_str), Toast.LENGTH_SHORT);
				return;
			}
			else
			{
				File file = new File(filepath);
				if(!file.exists())
				{
					UIUtil.showToast(res.getString(R.string.mp3filepath_err_str), Toast.LENGTH_SHORT);
					return;
				}
			}
		}
		else
		{
			//如果是创建目录，不用关心文件路径
		}
		
		//节目名称不能为空
		EditText et = (EditText)findViewById(R.id.name_program_id);
		String strProgramname = et.getEditableText().toString();
		
		// The name is required for both types and is sent unchanged in the add command.
		if(TextUtils.isEmpty(strProgramname))
		{
			UIUtil.showToast(res.getString(R.string.programname_err_str), Toast.LENGTH_SHORT);
			return;
		}
		
		// Resetting to 1 makes the first reply on the new connection be read as the logon answer,
		// even after an earlier failed attempt.
		mcurStep = 1;
		//从登陆开始
		Logon();
	}
	
	void Logon()
	{
		UIUtil.showProgress(this, R.string.adding_program_str);
		
		LogonInfo logoninfo = LogonInfo.getInstance();
		
		String strUsername = logoninfo.getUserName();
		String strPassword = logoninfo.getUserPassword();
		int nUsertype = logoninfo.getUserType();
		String mServerIp = logoninfo.getServerIp();
		int nServPort = logoninfo.getServerPort();
		
		// Fields after the command word are tab-separated, e.g. "logon 1\tuser\tpass".
		strSendData = "logon " + nUsertype + "\t" + strUsername + "\t" + strPassword;
		
		// The earlier connection is stopped before it is replaced, so only the new thread's
		// replies drive the step machine.
		if(null != mShortConnectingThread)
		{
			mShortConnectingThread.stopThread();
		}
		
		mShortConnectingThread = new ShortConnectingThread(mServerIp, nServPort, this);
		//初始化好，允许发送
		mShortConnectingThread.enableContinue();
		mShortConnectingThread.start();
	}

	@Override
	public void notifyUI(Message msg)
	{
		// what 1 carries a reply string; what -1 is a connection failure that ends the whole flow.
		switch(msg.what)
		{
			//数据包
			case 1:
				String strData = (String)msg.obj;
				dealServerData(strData);
				break;
		
			//异常
			case -1:
				UIUtil.hideProgress(this);
				stopThread();
				//失败
				Resources res = getResources();
				UIUtil.showToast(res.getString(R.string.connectserverfail_str), Toast.LENGTH_SHORT);
				break;
		}
		
	}
	
	void dealServerData(String strData)
	{
		// Every step treats a reply as successful when the text before its first space is "000".
		// For example, "000 57" passes, while "000" with no space or "001 x" fails.
		switch(mcurStep)
		{
			//登陆
			case 1:
				boolean bOk = false;
				
				if(!TextUtils.isEmpty(strData))
				{
                    int nPos = strData.indexOf(" ");
                    if(-1 != nPos)
                    {
                        if(strData.substring(0, nPos).compareTo("000")==0)
                        {
                            bOk = true;
                        }
                    }
				}
				
				if(bOk)
				{
					//登陆服务器成功
					
					int nParentId = 0;
					//判断是否建在根目录
					CheckBox cb = (CheckBox)findViewById(R.id.add_rootdir_program_id);
					
					// Checking the root box keeps nParentId at 0. Otherwise the parent is resolved
					// as in onCreate, and with no node it also stays 0.
					if(cb.isChecked())
					{
						//放到根目录
						
					}
					else
					{
						//不是根目录，就为位置
						ProgramTreeBranch pb = null;
						ProgramDataMana pm = ProgramDataMana.getInstance();
						pb = pm.getCurParent();
						if(0 == nEnternType)
						{
							//树形管理
							pb = pb.mSun.get(mPosition);
						}
						else if(1 == nEnternType)
						{
							//文件管理
						}
						else
						{
							pb = null;
						}
						if(null != pb)
						{
							nParentId = pb.mProgramID;
						}
					}
					
					//获取新增加的节目的名称
					EditText et = (EditText)findViewById(R.id.name_program_id);
					String strProgramname = et.getEditableText().toString();
					
					//目录附加
					String strAttr = "";
					
					//节目类型
					boolean bIsProgram = ((RadioButton)findViewById(R.id.file_attri_program_id)).isChecked();
					
					//是否公共权限
					boolean bIsPublic = ((RadioButton)findViewById(R.id.public_permis_program_id)).isChecked();
					
					// The attribute is two letters, type then permission: a public file gives
					// "pu", a private directory gives "dr".
					if(bIsProgram)
					{
						strAttr +=  "p";
					}
					else
					{
						strAttr +=  "d";
					}
					
					if(bIsPublic)
					{
						strAttr +=  "u";
					}
					else
					{
						strAttr +=  "r";
					}
					
					strSendData = "program add " + nParentId + "\t" + strProgramname+ "\t" + strAttr;
					
					// The step is set before enableContinue so the reply to the add command is
					// parsed by case 10.
					mcurStep = 10;
					//发送
					mShortConnectingThread.enableContinue();
				}
				else
				{
					//登陆服务器失败
					UIUtil.hideProgress(this);
					//失败
					Resources res = getResources();
					UIUtil.showToast(res.getString(R.string.logonserverfail_str), Toast.LENGTH_SHORT);
					stopThread();
				}
				
				break;
				
			//返回节目ID
			case 10:
				bOk = false;
				
				if(!TextUtils.isEmpty(strData))
				{
                    int nPos = strData.indexOf(" ");
                    if(-1 != nPos)
                    {
                        if(strData.substring(0, nPos).compareTo("000") == 0)
                        {
                            bOk = true;
                        }
                    }
				}
				
				Resources res = getResources();
				
				if(bOk)
				{
					//获取文件服务器的节目ID
					mProgramId = Integer.parseInt(strData.substring(strData.indexOf(" ")+ 1).trim());
					
					
					//验证是否需要上传文件
					RadioButton rb = (RadioButton)findViewById(R.id.file_attri_program_id);
					
					//如果是文件夹不用传文件
					if(rb.isChecked())
					{
						// Only file entries go on to the upload steps; a directory is finished
						// once its ID is known.
						strSendData = "program putfile "+mProgramId;
						mcurStep = 11;
						//发送
						mShortConnectingThread.enableContinue();
					}
					else
					{
						//文件夹操作结束
						stopThread();
						
						//结束
						finishNew(0);
						
						UIUtil.showToast(res.getString(R.string.newcreate_success_str), Toast.LENGTH_SHORT);
					}
				}
				else
				{
					//获取文件服务器的节目ID失败
					
					UIUtil.hideProgress(this);
					stopThread();
					
					UIUtil.showToast(res.getString(R.string.add_program_fail_str), Toast.LENGTH_SHORT);
				}
				
				break;
				
			//上传文件
			case 11:
				bOk = false;
				
				if(!TextUtils.isEmpty(strData))
				{
                    int nPos = strData.indexOf(" ");
                    if(-1 != nPos)
                    {
                        if(strData.substring(0, nPos).compareTo("000") == 0)
                        {
                            bOk = true;
                        }
                    }
				}
				
				res = getResources();
				
				if(bOk)
				{
					// delOneData must yield a data-server address and port before the upload can
					// start. A malformed reply ends the flow.
					if(0!=delOneData(strData))
					{
						UIUtil.hideProgress(this);
						stopThread();
						
						//服务端返回数据异常
						UIUtil.showToast(res.getString(R.string.putfilt_serverdata_fail_str), Toast.LENGTH_SHORT);
					}
					else
					{
						//做文件上传
						startDataSock();
					}
				}
				else
				{
					UIUtil.hideProgress(this);
					stopThread();
					
					//上传文件请求失败
					UIUtil.showToast(res.getString(R.string.putfilt_fail_str), Toast.LENGTH_SHORT);
				}
				
				break;
				
			//服务器发送确认到文件收发完毕
			case 12:
				bOk = false;
				
				if(!TextUtils.isEmpty(strData))
				{
                    int nPos = strData.indexOf(" ");
                    if(-1 != nPos)
                    {
                        if(strData.substring(0, nPos).compareTo("000") == 0)
                        {
                            bOk = true;
                        }
                    }
				}
				
				// The short connection is done at this step whatever the outcome.
				stopThread();
				
				if(bOk)
				{
					// The number after the status code is passed to finishNew, which returns it as
					// FILETIMELEN_NEWPROGRAM_KEY.
					int nItemlen = Integer.parseInt(strData.substring(strData.indexOf(" ")+ 1).trim());
					
					//结束
					finishNew(nItemlen);
				}
				else
				{
					//新建节目失败
					UIUtil.hideProgress(this);
					UIUtil.showToast(getResources().getString(R.string.add_program_fail_str), Toast.LENGTH_SHORT);
				}
				
				break;
				
			//发送消息给服务器告诉它传送停止并终止端口
			case 20:
				
				// The abort reply is parsed, but success and failure both lead to the same cleanup
				// below.
				stopDataSock();
				
				if(!TextUtils.isEmpty(strData))
				{
					int nPos = strData.indexOf(" ");
					if(-1 != nPos)
					{
						if(strData.substring(0, nPos).compareTo("000") == 0)
						{
						}
					}
				}
                UIUtil.hideProgress(this);
                stopThread();
				break;
		}
	}
	
	/**
	 * Builds the result from the current form state. nItemlen is 0 for directories and the
	 * server-reported value for files.
	 */
	void finishNew(int nItemlen)
	{
		//返回给节目管理界面
		Intent it = new Intent(NewProgram.this, ProgramManagerFragment.class);
		
		RadioButton rb = (RadioButton)findViewById(R.id.file_attri_program_id);
		//true 文件夹   false 文件
		boolean bIsdir = !rb.isChecked();
		// The caller gets true for a directory, the inverse of the file radio button.
		it.putExtra("ISDIR_NEWPROGRAM_KEY", bIsdir);
		
		boolean bIspublic = ((RadioButton)findViewById(R.id.public_permis_program_id)).isChecked();
		it.putExtra("ISPUBLIC_NEWPROGRAM_KEY", bIspublic);

		EditText et = (EditText)findViewById(R.id.name_program_id);
		String strName = et.getEditableText().toString();
		it.putExtra("NAME_NEWPROGRAM_KEY", strName);
		
		//是否添加到根目录
		CheckBox cb = (CheckBox)findViewById(R.id.add_rootdir_program_id);
		it.putExtra("ADDROOT_NEWPROGRAM_KEY", cb.isChecked());
		
		//节目时长
		it.putExtra("FILETIMELEN_NEWPROGRAM_KEY", nItemlen);
		
		//节目ID
		it.putExtra("PROGRAMID_NEWPROGRAM_KEY", mProgramId);
		
		//来自哪个目录添加
		it.putExtra("POSITION_NEWPROGRAM_KEY", mPosition);
		
		//模块来源
		it.putExtra("ENTERNTYPE_NEWPROGRAM_KEY", nEnternType);

		// Result code 0 with all extras. The intent's target class only carries the extras back to
		// whoever started this activity.
		setResult(0, it);
		
		UIUtil.hideProgress(this);
		finish();
	}
	
	int delOneData(String strData)
	{
		//取出IP
		int nPos = strData.indexOf(" ");
		if(-1 == nPos)
		{
			return -1;
		}
		
		String strTemp = strData.substring(nPos+1);
		
		nPos = strTemp.indexOf(" ");
		if(-1 == nPos)
		{
			return -1;
		}
		
		mDataServerIp = strTemp.substring(0, nPos);
		
		//IP为0.0.0.0时使用登陆服务器的IP
		String strIp = mDataServerIp;
		int nDot = strIp.indexOf(".");
		if(-1 == nDot)
		{
			return -1;
		}
		int nIp1 = Integer.parseInt(strIp.substring(0, nDot));
		
		strIp = strIp.substring(nDot+1);
		nDot = strIp.indexOf(".");
		if(-1 == nDot)
		{
			return -1;
		}
		int nIp2 = Integer.parseInt(strIp.substring(0, nDot));
		
		strIp = strIp.substring(nDot+1);
		nDot = strIp.indexOf(".");
		if(-1 == nDot)
		{
			return -1;
		}
		int nIp3 = Integer.parseInt(strIp.substring(0, nDot));
		int nIp4 = Integer.parseInt(strIp.substring(nDot+1));
		
		// All four octets zero means the data server shares the login server's host, so its IP
		// from LogonInfo is used.
		if(0 == nIp1 && 0 == nIp2 && 0 == nIp3 && 0 == nIp4)
		{
			mDataServerIp = LogonInfo.getInstance().getServerIp();
		}
		
		//取出端口
		strTemp = strTemp.substring(nPos+1).trim();
		if(TextUtils.isEmpty(strTemp))
		{
			return -1;
		}
		
		mDataServerPort = Integer.parseInt(strTemp);
		
		return 0;
	}
	
	/**
	 * Nulling the field after stopping is what onBackPressed uses to tell whether a connection is
	 * still active.
	 */
	void stopThread()
	{
		if(null != mShortConnectingThread)
		{
			mShortConnectingThread.stopThread();
			mShortConnectingThread = null;
		}
	}
	
	@Override
	public String getSendData()
	{
		return strSendData;
	}

	@Override
	public Handler getHandle() 
	{
		return mHandler;
	}

	@Override
	public void notifyUIForDatSock(Message msg) 
	{
		switch(msg.what)
		{
			//上传完成
			case 2:
				//发送完成，等着服务器返回结果
				mcurStep = 12;
				// Step 12 is set first, so the server's completion reply is parsed as the upload
				// confirmation. The connection is switched to receive-only before it is released,
				// since no command accompanies this step.
				mShortConnectingThread.enableOnlyReceiv();
				mShortConnectingThread.enableContinue();
				// The upload thread is finished by now, so it is released before waiting on the
				// server.
				stopDataSock();
				
				UIUtil.showProgress(this, R.string.datasend_finish_str);
				break;
		
			//异常   接收到消息即终止发送并结束流程
			case -1:
				
				UIUtil.hideProgress(this);
				stopDataSock();
				stopThread();
				
				//异常
				Resources res = getResources();
				UIUtil.showToast(res.getString(R.string.connect_dataserver_fail_str), Toast.LENGTH_SHORT);
				break;
	
			//连接数据服务器成功
			case 0:
				UIUtil.showProgress(this, R.string.connect_dataserver_success_str);
				break;	
				
			//发送数据包过程中异常
			case 3:
				UIUtil.hideProgress(this);
				stopDataSock();
				stopThread();
				UIUtil.showToast(getResources().getString(R.string.senddatatodataserver_error_str), Toast.LENGTH_SHORT);
				
				break;	
				
			//本地文件不存在	
			case 4:
				UIUtil.hideProgress(this);
				stopDataSock();
				stopThread();
				UIUtil.showToast(getResources().getString(R.string.file_noexist_str), Toast.LENGTH_SHORT);
				
				break;
				
			//数据写入进度
			case 1:
				int curlen = msg.arg1;
				int totallen = msg.arg2;
				// The product is computed as long so large files do not overflow: 3,000,000 of
				// 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50%.
				UIUtil.showProgress(NewProgram.this, "当前进度:"+(curlen*100L/totallen)+"%");
				break;
		}
	}
	
	/**
	 * Any earlier upload thread is stopped first. The new one uses the tag path checked in
	 * newProgram and the endpoint set by delOneData.
	 */
	void startDataSock()
	{
		//开启上传
		stopDataSock();
		
		TextView tv = (TextView)findViewById(R.id.filepath_program_id);
		String strFilePath = (String)tv.getTag();
		
		mDataSockThread = new DataSockThread(mDataServerIp, mDataServerPort, this);
		mDataSockThread.setDataFile(strFilePath);
		mDataSockThread.start();
	}
	
	void stopDataSock()
	{
		if(null != mDataSockThread)
		{
			mDataSockThread.stopThread();
			mDataSockThread = null;
		}
	}
	
	@Override
	public Handler getHandleForDataSock() 
	{
		return this.mHandlerForDataSock;
	}
	
	public void onBackPressed()
	{
		// With no connection open, back behaves normally and closes the activity.
		if(null == mDataSockThread && null == mShortConnectingThread)
        {
            super.onBackPressed();
            return;
        }

        // Back is handled only while an upload thread exists. If only the short connection is
        // open, the press does nothing.
        if(null != mDataSockThread)
        {
        	UIUtil.showProgress(this, R.string.cancel_fileupload_str);
        	
            //停止上传
        	mDataSockThread.stopUpLoad();
            strSendData = "program abort";
            // Step 20 makes the reply to "program abort" trigger the cleanup in dealServerData.
            mcurStep = 20;
			//初始化好，允许发送
			mShortConnectingThread.enableContinue();
        }
	}
}
