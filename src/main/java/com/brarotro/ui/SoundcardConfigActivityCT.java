/*
 * Chooses the terminals that a soundcard capture-and-broadcast session plays to, and starts or
 * stops that session. The OneSoundcardManager is handed over through GlobalOb, which is cleared
 * right after it is taken; if none was handed over, the screen closes at once. The chosen
 * terminals are kept in mSeltermArray as TermDataMana positions. They are copied into the manager
 * as terminal IDs whenever the selection changes, and edits are refused while the manager reports
 * broadcasting. Status messages from the manager arrive on mUIHandler, which is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.Adapter.SelectedtermAdapter;
import com.brarotro.data.OneSoundcardManager;
import com.brarotro.data.Term;
import com.brarotro.data.TermDataMana;
import com.brarotro.data.TermSubData;
import com.brarotro.dialog.ConfirmDlg;
import com.brarotro.ipaircontrol.R;
import com.brarotro.util.GlobalOb;
import com.brarotro.util.UIUtil;

import java.util.ArrayList;

public class SoundcardConfigActivityCT extends Activity implements SelectedtermAdapter.OpPopWindowMenuCallback,
      ConfirmDlg.IUICallBack
{

   /**
    * Assigned at the end of onCreate and written by mUIHandler when the session status changes.
    */
   TextView status_txtView;

   OneSoundcardManager mOneSoundcardManager;

   int mSessionId = -1; // 会话的ID

   SelectedtermAdapter mSelectedtermAdapter;
   ListView mlistView;

   TextView tipTextView;

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.layout_soundcardconfig_activity );

      mOneSoundcardManager = GlobalOb.getInstance().getSoundcardManager();
      // Clearing the slot means a later opening without a new hand-over finds null and closes.
      GlobalOb.getInstance().setSoundcardManager( null );

      if( mOneSoundcardManager == null )
      {
         finish();
         return;
      }

      mOneSoundcardManager.setConfigUIHander( mUIHandler );

      // 获取终端的ID数组
      ArrayList<Integer> idArray = mOneSoundcardManager.getTermIDArray();
      // The manager holds terminal IDs, but this screen works with TermDataMana positions, so each
      // ID is looked up here.
      if( idArray != null && idArray.size() > 0 )
      {
         int count = idArray.size();
         for( int ii = 0; ii < count; ++ii )
         {
            int nID = idArray.get( ii );
            int nPos = TermDataMana.getInstance().getIndexByTermID( nID );
            mSeltermArray.add( nPos );
         }
      }

      TextView textView = (TextView) findViewById( R.id.title_txtv_context );

      String titleCont = "声卡采播配置-" + mOneSoundcardManager.getName();

      textView.setText( titleCont );

      // 设置监听
      findViewById( R.id.goback_imagev ).setOnClickListener( onClickListener );
      findViewById( R.id.start_realtimestream_id ).setOnClickListener( onClickListener );
      findViewById( R.id.stop_realtimestream_id ).setOnClickListener( onClickListener );
      findViewById( R.id.clear_sel_termlisten_id ).setOnClickListener( onClickListener );
      findViewById( R.id.sel_termlisten_id ).setOnClickListener( onClickListener );

      View rightButton = findViewById( R.id.title_right_bt_id );
      rightButton.setVisibility( View.VISIBLE );
      rightButton.setOnClickListener( onClickListener );
      // The title button keeps its listener but ends up invisible; the same action stays available
      // through sel_termlisten_id.
      rightButton.setVisibility( View.INVISIBLE );

      TextView rightBtTextView = (TextView) findViewById( R.id.title_right_bt_txtview_id );
      rightBtTextView.setText( R.string.select_term_str );

      // 已选终端列表

      tipTextView = (TextView) findViewById( R.id.tip_user_sel_term_id ); // 提示用户选择终端的文本
      mlistView = (ListView) findViewById( R.id.list_term_id );

      mSelectedtermAdapter = new SelectedtermAdapter( this, this );
      mlistView.setAdapter( mSelectedtermAdapter );

      // Needs mSelectedtermAdapter, mlistView and tipTextView, so it must run after they are set
      // above.
      changeSelTerm(); // 初始构造列表

      changeVerb(); // 更改动作

      status_txtView = (TextView) findViewById( R.id.status_realtimestream_id );

   }

   /**
    * Removing the handler from the manager stops it from posting status to a screen that is gone.
    */
   @Override
   protected void onDestroy()
   {
      if( mOneSoundcardManager != null )
      {
         mOneSoundcardManager.setConfigUIHander( null );
      }
      if( mUIHandler != null )
      {
         mUIHandler = null;
      }

      mOneSoundcardManager = null;

      super.onDestroy();
   }

   @Override
   public void finish()
   {
      super.finish();
   }

   View.OnClickListener onClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick( View v )
      {
         switch ( v.getId() )
         {
            case R.id.clear_sel_termlisten_id:
               clearTerm();
               break;
            case R.id.sel_termlisten_id:
            case R.id.title_right_bt_id:
               enternSelTerm(); // 进入到选择终端
               break;
            case R.id.goback_imagev:
               finish();
               break;
            case R.id.start_realtimestream_id:
            case R.id.stop_realtimestream_id:
               // Both buttons call doVerb. changeVerb, driven by the manager's status, decides
               // which of the two is visible.
               mOneSoundcardManager.doVerb();
               break;
            default:
               break;
         }
      }
   };

   /**
    * Rebuilds the manager's list from scratch, in selection order, so it always matches
    * mSeltermArray.
    */
   private void addTermToSoundcard()
   {
      mOneSoundcardManager.clearTerm();

      if( mSeltermArray != null && mSeltermArray.size() > 0 )
      {
         int count = mSeltermArray.size();
         for( int ii = 0; ii < count; ++ii )
         {
            int nPos = mSeltermArray.get( ii );
            Term term = TermDataMana.getInstance().getByIndex( nPos );
            mOneSoundcardManager.addTermID( term.mID );
         }
      }
   }

   /**
    * Asks for confirmation first. If confirmed, ConfirmDlg calls deleteItem back through
    * IUICallBack.
    */
   void clearTerm()
   {
      if( mOneSoundcardManager.IsBroadcasting() )
      {
         UIUtil.showToast( getResources().getString( R.string.stopsoundcardboard_str ), Toast.LENGTH_SHORT );
         return;
      }

      // 弹出对话框，提示用户是真的要进行删除操作。
      String deleteStr = String.format( "你确定要清空所选的所有终端？" );
      ConfirmDlg dlg = new ConfirmDlg( this, this );
      dlg.setInfo( deleteStr, 0 );

      dlg.show();
   }

   /**
    * nPos is ignored: confirming always clears the whole selection, both on screen and in the
    * manager.
    */
   @Override
   public void deleteItem( int nPos )
   {
      // 点击了删除。

      mSeltermArray.clear();
      changeSelTerm();
      mOneSoundcardManager.clearTerm();
   }

   /**
    * Each row gets only the terminal ID. When the selection is empty, the list is hidden and the
    * hint text is shown instead.
    */
   void changeSelTerm()
   {
      // 更改
      // The adapter takes the terms themselves, so the chosen positions are mapped back to them.
      ArrayList<TermSubData> selTerms = new ArrayList<TermSubData>();
      for( int nPos : mSeltermArray )
      {
         TermSubData sub = new TermSubData();
         sub.mID = TermDataMana.getInstance().getByIndex( nPos ).mID;
         selTerms.add( sub );
      }
      mSelectedtermAdapter.setData( selTerms );
      mSelectedtermAdapter.notifyDataSetChanged();

      if( mSeltermArray.size() > 0 )
      {
         mlistView.setVisibility( View.VISIBLE );
         tipTextView.setVisibility( View.GONE );
      }
      else
      {
         mlistView.setVisibility( View.GONE );
         tipTextView.setVisibility( View.VISIBLE );
      }
   }

   /**
    * Positions in TermDataMana, in the same order as the rows of the list. deleteTerm relies on
    * this to map a row index back to a terminal.
    */
   ArrayList<Integer> mSeltermArray = new ArrayList<Integer>();

   // 进入到选择终端界面
   public void enternSelTerm()
   {
      if( mOneSoundcardManager.IsBroadcasting() )
      {
         UIUtil.showToast( getResources().getString( R.string.stopsoundcardboard_str ), Toast.LENGTH_SHORT );
         return;
      }

      // The manager's current IDs are passed under SELTERM_KEY, and the new choice comes back
      // under the same key with request code 0.
      Intent intent = new Intent( this, SeltermActivity.class );
      // 传递已选择或以发音的一些终端
      intent.putIntegerArrayListExtra( "SELTERM_KEY", mOneSoundcardManager.getTermIDArray() );
      startActivityForResult( intent, 0 );

   }

   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      // The result code is not checked: any returned data with request code 0 is used. If the list
      // is missing, the old selection is shown and synced again unchanged.
      if( requestCode == 0 && data != null )
      {
         ArrayList<Integer> selArray = data.getIntegerArrayListExtra( "SELTERM_KEY" );

         if( selArray != null )
         {
            // 清除之前的选择数据。
            mSeltermArray.clear();

            int count = selArray.size();
            for( int ii = 0; ii < count; ++ii )
            {
               mSeltermArray.add( TermDataMana.getInstance().getIndexByTermID( selArray.get( ii ) ) );
            }
         }

         changeSelTerm();
         addTermToSoundcard();
      }

      super.onActivityResult( requestCode, resultCode, data );
   }

   /**
    * Only CONIIGED_OPENED_STATUS shows the stop button; every other status shows the start button.
    */
   void changeVerb()
   {
      int nVerb = mOneSoundcardManager.getStatus();
      if( OneSoundcardManager.CONIIGED_OPENED_STATUS == nVerb )
      {
         findViewById( R.id.start_realtimestream_id ).setVisibility( View.INVISIBLE );
         findViewById( R.id.stop_realtimestream_id ).setVisibility( View.VISIBLE );
      }
      else
      {
         findViewById( R.id.start_realtimestream_id ).setVisibility( View.VISIBLE );
         findViewById( R.id.stop_realtimestream_id ).setVisibility( View.INVISIBLE );
      }
   }

   /**
    * 
    * 删除远端终端
    */
   @Override
   public void deleteTerm( int nPos )
   {
      if( mOneSoundcardManager.IsBroadcasting() )
      {
         UIUtil.showToast( getResources().getString( R.string.stopsoundcardboard_str ), Toast.LENGTH_SHORT );
         return;
      }

      // Because nPos is a primitive int, ArrayList.remove(int) removes by row index. It returns
      // the TermDataMana position that was stored there.
      int nDPos = mSeltermArray.remove( nPos );

      changeSelTerm();

      Term term = TermDataMana.getInstance().getByIndex( nDPos );

      mOneSoundcardManager.removeTermID( term.mID );

   }

   /**
    * 6 means waiting to play, 5 means playing, 3 means the server could not be reached, 4 and 7
    * show the text in obj, and 2 means no terminal is selected. obj is cast to String for every
    * message, but only cases 4 and 7 use it.
    */
   Handler mUIHandler = new Handler()
   {
      @Override
      public void handleMessage( Message msg )
      {
         String messageStr = (String) msg.obj;

         switch ( msg.what )
         {
            case 6:
               // 等待播放
               status_txtView.setText( R.string.wait_start_speak_str );
               changeVerb();
               break;
            case 5:
               // 开始播放
               status_txtView.setText( "正在采播." );
               changeVerb();
               break;
            case 3:
               // 连接服务器失败
               UIUtil.showToast( getResources().getString( R.string.connectserverfail_str ), Toast.LENGTH_SHORT );
               break;
            case 4:
               UIUtil.showToast( messageStr, Toast.LENGTH_SHORT );
               break;
            case 7:
               UIUtil.showToast( messageStr, Toast.LENGTH_SHORT );
               break;
            case 2:
               UIUtil.showToast( "请先选择终端.", Toast.LENGTH_SHORT );
               break;
            default:
               break;
         }
      }
   };
}
