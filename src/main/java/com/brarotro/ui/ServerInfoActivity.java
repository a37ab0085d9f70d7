/*
 * Lets the user view and change the server IP and port kept in the private shared preferences file
 * "BRAROTROSharedPreferences". onCreate fills the two edit fields from the keys SERVERIP_IConstant
 * and SERVERPORT_IConstant. The save button runs savaConfig, which checks the input, writes both
 * keys back and closes the screen. The back button closes the screen without saving anything.
 */
package com.brarotro.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

public class ServerInfoActivity extends Activity
{

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      setContentView( R.layout.layout_activity_server_info );

      Resources resources = getResources();

      TextView titleTv = (TextView) findViewById( R.id.title_txtv_context );
      titleTv.setText( resources.getString( R.string.title_activity_server_info ) );

      findViewById( R.id.goback_imagev ).setOnClickListener( onClickListener );
      findViewById( R.id.savaconfig_id ).setOnClickListener( onClickListener );

      //显示之前保存的服务器的IP和端口

      SharedPreferences sp = getSharedPreferences( "BRAROTROSharedPreferences", MODE_PRIVATE );

      String ip = sp.getString( "SERVERIP_IConstant", "10.0.0.1" );
      int port = sp.getInt( "SERVERPORT_IConstant", 8000 );

      // The port is stored as an int, so it is turned into text here for the EditText.
      String portStr = "" + port;

      EditText ipEditText = (EditText) findViewById( R.id.serverip_et_id );
      ipEditText.setText( ip );

      EditText portEditText = ((EditText) findViewById( R.id.serverport_et_id ));
      portEditText.setText( portStr );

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
            case R.id.savaconfig_id:
               savaConfig();
               break;
            default:
               break;
         }

      }
   };

   void savaConfig()
   {
      String ip = ((EditText) findViewById( R.id.serverip_et_id )).getEditableText().toString();
      String portStr = ((EditText) findViewById( R.id.serverport_et_id )).getEditableText().toString();

      Resources resources = getResources();

      // 判断IP是否为ip格式....
      if ( !UIUtil.isIpAddress( ip ) )
      {
         UIUtil.showToast( resources.getString( R.string.serveriperr_str ), Toast.LENGTH_SHORT );
         return;
      }

      // Only emptiness is tested for the port, while the IP was already tested by
      // UIUtil.isIpAddress. The text must be non-empty before Integer.parseInt below.
      if ( TextUtils.isEmpty( portStr ) )
      {
         UIUtil.showToast( resources.getString( R.string.serverporterr_str ), Toast.LENGTH_SHORT );
         return;
      }

      int port = Integer.parseInt( portStr );

      SharedPreferences sp = getSharedPreferences( "BRAROTROSharedPreferences", MODE_PRIVATE );

      SharedPreferences.Editor editor = sp.edit();

      // These keys and this file name must match the ones read in onCreate, or the saved values
      // would not appear the next time the screen opens.
      editor.putString( "SERVERIP_IConstant", ip );
      editor.putInt( "SERVERPORT_IConstant", port );

      // commit writes synchronously, so the values are stored before the toast is shown and the
      // screen finishes.
      editor.commit();

      UIUtil.showToast( resources.getString( R.string.configserverinfo_ok_str ), Toast.LENGTH_SHORT );

      finish();
   }

}
