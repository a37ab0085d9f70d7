/*
 * Changes the volume of one terminal, or of all terminals, within 0 to 56 and sends the change to
 * the server over a short TCP connection in two steps. Committing calls Logon, which puts a logon
 * command in strSendData and starts a ShortConnectingThread. That thread takes the text to send
 * from getSendData and the Handler from getHandle, and replies come back to notifyUI.
 * dealServerData uses mcurStep to tell whether a reply answers the logon (step 0) or the setvol
 * command (step 1). On success the in-memory TermDataMana data is updated, result code 1 is set
 * and the screen closes; on any failure the progress is hidden and the thread is stopped.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.data.LogonInfo;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.exchangedata.ISetvolData;
import com.brarotro.ipaircontrol.R;
import com.brarotro.net.tcp.HandleITcpCallback;
import com.brarotro.net.tcp.ITcpCallback;
import com.brarotro.net.tcp.ShortConnectingThread;
import com.brarotro.ui.fragment.TerminalStatusFragment;
import com.brarotro.util.UIUtil;

public class SetTermInfoActivity extends Activity implements ISetvolData, ITcpCallback
{
   /**
    * Built from this activity in onCreate and given to the connection thread through getHandle.
    */
   Handler mHandler;
   /**
    * The command the thread sends next: first the logon line, then the setvol line once the logon
    * reply is accepted.
    */
   String strSendData;

   /**
    * 0 while waiting for the logon reply and 1 while waiting for the setvol reply. Logon resets it
    * to 0 on every commit.
    */
   int mcurStep = 0;

   /**
    * Index of the terminal in TermDataMana, taken from the TERMARRAYPOS_KEY extra (0 if absent).
    * It is used again when building and applying the setvol command.
    */
   int mposition = 0;
   /**
    * The terminal's volume when the screen opened. commitChange compares against it to refuse a
    * commit that changes nothing.
    */
   int msrcVolSize = 40;

   EditText etVolume;

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.layout_set_term_info );

      TextView titleTn = (TextView) findViewById( R.id.title_txtv_context );
      titleTn.setText( R.string.title_activity_setterminfo_info );

      Intent preIntent = getIntent();
      mposition = preIntent.getIntExtra( "TERMARRAYPOS_KEY", 0 );

      Term term = TermDataMana.getInstance().getByIndex( mposition );

      TextView desTextView = (TextView) findViewById( R.id.termname_terminfo_id );
      desTextView.setText( "" + term.mName );

      msrcVolSize = term.mVol;

      etVolume = (EditText) findViewById( R.id.volsize_terminfo_id );
      etVolume.setText( msrcVolSize + "" );

      findViewById( R.id.goback_imagev ).setOnClickListener( onClickListener );
      findViewById( R.id.dec_setterminfo_id ).setOnClickListener( onClickListener );
      findViewById( R.id.add_setterminfo_id ).setOnClickListener( onClickListener );
      findViewById( R.id.selterm_setterminfo_id ).setOnClickListener( onClickListener );

      View rightBt = findViewById( R.id.title_right_bt_id );
      rightBt.setVisibility( View.VISIBLE );
      rightBt.setOnClickListener( onClickListener );
      TextView rightBtTextView = (TextView) findViewById( R.id.title_right_bt_txtview_id );
      rightBtTextView.setText( R.string.commit_str );

      // 接收用户登录时发送的请求结果
      mHandler = new HandleITcpCallback( this );
      // Keeps typed values at or below 56 by cutting a two-digit entry back to a single digit.
      etVolume.addTextChangedListener( new TextWatcher()
      {

         @Override
         public void onTextChanged( CharSequence s, int start, int before, int count )
         {
            String volStr = null;
            if( s.length() > 0 )
            {
               volStr = s.toString();
            }

            if( !TextUtils.isEmpty( volStr ) )
            {
               int volValue = Integer.parseInt( volStr );
               if( volValue > 56 )
               {
                  // The kept digit is the one that was not just typed. Example: the field holds
                  // "5" and the user types "7" after it, so start is 1 and "57" exceeds 56; index
                  // 0 keeps "5". If "7" is typed in front, giving "75", start is 0 and index 1
                  // keeps "5". Setting the text fires this watcher again, but with a value of 56
                  // or less, so nothing more is cut.
                  int index = 1 == start ? 0 : 1;
                  volStr = volStr.substring( index, index + 1 );
                  etVolume.setText( volStr );
                  etVolume.setSelection( start );

                  UIUtil.showToast( String.format( "输入超过最大音量值:%d", 56 ), Toast.LENGTH_LONG );
               }
            }
         }

         @Override
         public void beforeTextChanged( CharSequence s, int start, int count, int after )
         {
         }

         @Override
         public void afterTextChanged( Editable s )
         {
         }
      } );
   }

   View.OnClickListener onClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick( View v )
      {
         switch ( v.getId() )
         {
            case R.id.goback_imagev:
               finish();
               break;
            case R.id.title_right_bt_id:
               commitChange();
               break;
            case R.id.dec_setterminfo_id:
               changeVolSizeOne( -1 );
               break;
            case R.id.add_setterminfo_id:
               changeVolSizeOne( 1 );
               break;
            default:
               break;
         }
      }
   };

   /**
    * Called by the plus and minus buttons. An empty field counts as 0 and the result is clamped to
    * 0..56. For example, empty with -1 gives 0, and 56 with +1 stays 56.
    */
   void changeVolSizeOne( int value )
   {
      EditText et = (EditText) findViewById( R.id.volsize_terminfo_id );
      String volStr = et.getEditableText().toString();

      if( TextUtils.isEmpty( volStr ) )
      {
         volStr = "0";
      }

      int volValue = Integer.parseInt( volStr );

      volValue += value;
      if( volValue < 0 )
      {
         volValue = 0;
      }
      else if( volValue > 56 )
      {
         volValue = 56;
      }

      et.setText( volValue + "" );
   }

   /**
    * Only checks the input here; the volume that is actually sent is read again from the field
    * after the logon reply arrives.
    */
   void commitChange()
   {
      Resources resources = getResources();

      // 获取当前音量大小
      String volStr = ((EditText) findViewById( R.id.volsize_terminfo_id )).getEditableText().toString();

      if( TextUtils.isEmpty( volStr ) )
      {
         UIUtil.showToast( resources.getString( R.string.input_normal_str ), Toast.LENGTH_SHORT );
         return;
      }

      int volSize = Integer.parseInt( volStr );

      CheckBox cBox = (CheckBox) findViewById( R.id.effectuate_allterm_terminfo_id );

      // 判断音量是否进行修改，如果未修改则提示不提交
      if( 0 <= volSize && volSize <= 56 )
      {
         // The unchanged-value check applies only to a single terminal. With the all-terminals box
         // ticked, the same value is sent again, since other terminals may differ.
         if( !cBox.isChecked() )
         {
            if( msrcVolSize == volSize )
            {
               UIUtil.showToast( resources.getString( R.string.terminfo_nochange_nocommit_str ), Toast.LENGTH_SHORT );
               return;
            }
         }

         // 音量有改动，进行数据请求
         Logon(); // 请求数据

      }
      else
      {
         UIUtil.showToast( resources.getString( R.string.volsize_err_str ), Toast.LENGTH_SHORT );
      }
   }

   // 执行登录操作
   void Logon()
   {
      UIUtil.showProgress( this, R.string.setterminfo_tip_progress_str );

      mcurStep = 0;

      LogonInfo logonInfo = LogonInfo.getInstance();

      String name = logonInfo.getUserName();
      String psw = logonInfo.getUserPassword();
      int type = logonInfo.getUserType();

      String serverIp = logonInfo.getServerIp();
      int serverPort = logonInfo.getServerPort();

      // Produces "logon <type>\t<name>\t<password>", with a space after "logon" and tabs between
      // the fields.
      strSendData = "logon" + ' ' + type + '\t' + name + '\t' + psw;

      // 停止已有的连接，重新创建连接并发送登录请求
      if( mShortConnectingThread != null )
      {
         mShortConnectingThread.stopThread();
      }

      mShortConnectingThread = new ShortConnectingThread( serverIp, serverPort, this );
      // enableContinue is called here before start, and again in dealServerData when the setvol
      // command is ready to go on the same thread.
      mShortConnectingThread.enableContinue();
      mShortConnectingThread.start();
   }

   // 短连接线程
   ShortConnectingThread mShortConnectingThread = null;

   /**
    * What 1 carries the server's reply text in obj, and what -1 reports a failed connection. Any
    * other code is ignored.
    */
   @Override
   public void notifyUI( Message msg )
   {
      switch ( msg.what )
      {
         case 1:
            // 返回数据
            String dataStr = (String) msg.obj;

            dealServerData( dataStr ); // 请求成功，处理对应的请求数据

            break;
         case -1:
            // 连接服务器失败。
            // 停止线程
            stopThread();

            UIUtil.hideProgress( this );
            // 提示消息，连接服务器失败。
            UIUtil.showToast( getResources().getString( R.string.connectserverfail_str ), Toast.LENGTH_SHORT );
            break;
         default:
            break;
      }
   }

   /**
    * Steps follow one another: step 0 must succeed and set mcurStep to 1 before any step 1 reply
    * is handled.
    */
   void dealServerData( String strData )
   {

      switch ( mcurStep )
      {
         case 0:
         {
            Boolean success = false;
            // The logon succeeds only if the text before the first space is "000". For example,
            // "000 ok" passes, but "000" alone fails because it has no space.
            if( !(TextUtils.isEmpty( strData ) || -1 == strData.indexOf( " " )) )
            {
               String resultStr = strData.substring( 0, strData.indexOf( " " ) );
               if( resultStr.compareTo( "000" ) == 0 )
               {
                  success = true;
               }
               else
               {
                  success = false;
               }
            }
            else
            {
               success = false;
            }

            // 判断是否登录成功，成功则进行下一步，否则提示后关闭连接。
            if( success == true )
            {
               EditText editText = (EditText) findViewById( R.id.volsize_terminfo_id );

               String volStr = editText.getEditableText().toString();

               // The field can be cleared while waiting, so empty text is refused here as in
               // commitChange.
               if( TextUtils.isEmpty( volStr ) )
               {
                  UIUtil.hideProgress( this );
                  stopThread();
                  UIUtil.showToast( getResources().getString( R.string.input_normal_str ), Toast.LENGTH_SHORT );
                  break;
               }

               int volSize = Integer.parseInt( volStr );

               CheckBox cBox = (CheckBox) findViewById( R.id.effectuate_allterm_terminfo_id );

               if( cBox.isChecked() )
               {
                  // The command reads "term setvol all=30" for all terminals, or "term setvol
                  // 12=30" for the terminal with ID 12.
                  strSendData = "term setvol all=" + volSize;
               }
               else
               {
                  Term term = TermDataMana.getInstance().getByIndex( mposition );
                  strSendData = "term setvol " + term.mID + "=" + volSize;
               }

               mcurStep = 1;// 进行下一步
               mShortConnectingThread.enableContinue();
            }
            else
            {
               // 隐藏进度条
               UIUtil.hideProgress( this );

               // 关闭与服务器的连接
               stopThread();
            }
         }
            break;
         // Unlike the logon reply, this reply only has to start with "000"; no space is needed.
         case 1:
         {
            Boolean success = false;
            if( !TextUtils.isEmpty( strData ) && strData.startsWith( "000" ) )
            {
               success = true;
            }
            else
            {
               success = false;
            }

            Resources resources = getResources();

            if( success == true )
            {
               // The in-memory volume is the one sent, after the '=' of strSendData, even if the
               // field was edited meanwhile.
               String volStr = strSendData.substring( strSendData.indexOf( '=' ) + 1 );
               int volSize = Integer.parseInt( volStr );

               // 修改现有的终端内存数据
               TermDataMana mana = TermDataMana.getInstance();
               CheckBox cBox = (CheckBox) findViewById( R.id.effectuate_allterm_terminfo_id );
               if( cBox.isChecked() )
               {
                  mana.setVolSizeForAllTerm( volSize );
               }
               else
               {
                  Term term = mana.getByIndex( mposition );
                  term.mVol = volSize;
               }

               // 返回主界面
               Intent intent = new Intent( this, TerminalStatusFragment.class );

               this.setResult( 1, intent );// 返回码是1

               UIUtil.hideProgress( this );
               // The thread is stopped and the progress hidden on every way out of step 1, so no
               // connection stays open after the exchange.
               stopThread();
               finish();

               UIUtil.showToast( resources.getString( R.string.commit_success_str ), Toast.LENGTH_SHORT );
            }
            else
            {
               UIUtil.hideProgress( this );
               stopThread();
               UIUtil.showToast( resources.getString( R.string.commit_fail_str ), Toast.LENGTH_SHORT );
            }
         }
            break;
         default:
            break;
      }
   }

   /**
    * The connection thread reads this to know what to send.
    */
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

   /**
    * Setting the field to null means a later Logon or a second failure path does not stop the same
    * thread twice.
    */
   void stopThread()
   {
      if( mShortConnectingThread != null )
      {
         mShortConnectingThread.stopThread();
         mShortConnectingThread = null;
      }
   }
}
