/*
 * Defines step codes for one family of playback requests, and all of them are distinct within this
 * interface. Logon codes sit at 1 to 9, 101 to 103 and 1000. Later steps use the tens, 70 to 74,
 * and the 1000, 2000 and 3000 ranges. Several names recur in other step interfaces with other
 * values; for example, mHearbeat_Logon_step is 3 in ISoundcardDoverbStep.
 */
package com.brarotro.step;

public interface IRealtimeFilePlayStep extends IBaseStep{

	int nNew_Play_Logon_step                     = IBaseStep.mLogonStep+1;   
	int nOld_Play_Logon_step                     = IBaseStep.mLogonStep+2;  
	int nDelete_Logon_step                       = IBaseStep.mLogonStep+3;  
	int nStop_Logon_step                         = IBaseStep.mLogonStep+4;  
	int nPause_Logon_step                        = IBaseStep.mLogonStep+5;  
	int nDeleteSession_Logon_step                = IBaseStep.mLogonStep+6;  
	int nPlayNext_Logon_step                     = IBaseStep.mLogonStep+7;  
	int nSeekTo_Logon_step                       = IBaseStep.mLogonStep+8;   
	int nNew_File_Play_Logon_step                = IBaseStep.mLogonStep+9;  
	/**
	 * The 101 to 103 logon codes lie above every action code under 100, keeping them apart from
	 * the 10 to 90 range.
	 */
	int nPlayNext_File_Logon_step                = IBaseStep.mLogonStep+102;   
	int nDeleteSession_PlayNext_Logon_step       = IBaseStep.mLogonStep+101;  
	int nAdjVol_Session_Logon_step               = IBaseStep.mLogonStep+103; 
	/**
	 * Unlike most codes here, this one does not add mLogonStep, so it stays 1000 whatever the base
	 * is; the same holds for 1001, 2001 and 3001 to 3003.
	 */
	int mHearbeat_Logon_step                     =0+1000;        //1000
	
	/**
	 * Action codes are spread by tens so that follow-up steps take the next units, such as 40 and
	 * 41 or 60 and 61.
	 */
	int nNewSession_step                         = IBaseStep.mLogonStep+10;  
	int nDeleteProgram_step                      = IBaseStep.mLogonStep+20;  
	int nStopSession_step                        = IBaseStep.mLogonStep+40;  
	int nStopDeleteSession_step                  = IBaseStep.mLogonStep+41;  
	int nPlaySession_Pause_step                  = IBaseStep.mLogonStep+50;  
	int nPauseSession_step                       = IBaseStep.mLogonStep+30;  
	int nDeleteSession_step                      = IBaseStep.mLogonStep+60;  
	int nDeleteSession_ContinuPlayNext_step      = IBaseStep.mLogonStep+61;  
	int nStopSession_PlayNext_step               = IBaseStep.mLogonStep+70;    
	int nSetSessionAtrr_PlayNext_step            = IBaseStep.mLogonStep+71;   
	int nSeekToSession_step                      = IBaseStep.mLogonStep+80;    
	int nAdjVol_Session_step                     = IBaseStep.mLogonStep+90; 
	int mGetSessionAttri_step                    =  1+1000;        //1001         
	
	int nAddTermToSession_step                   = IBaseStep.mLogonStep+11;  
	int nSetSessionAttr_step                     = IBaseStep.mLogonStep+12;   
	int nStartSession_step                       = IBaseStep.mLogonStep+13; 
	int nGetSession_PlayDuration_step            = IBaseStep.mLogonStep+14; 

	/**
	 * By name, 15 to 18 repeat the 10 to 13 steps for the file variant, one for one.
	 */
	int nNewSession_File_step                   = IBaseStep.mLogonStep+15; 
	int nAddTermToSession_File_step                   = IBaseStep.mLogonStep+16; 
	int nSetSessionAttr_File_step                   = IBaseStep.mLogonStep+17; 
	int nStartSession_File_step                   = IBaseStep.mLogonStep+18;
	int nStartSession_PlayNext_step            = IBaseStep.mLogonStep+72; 
	int nGetSessionTotalTime_PlayNext_step            = IBaseStep.mLogonStep+73;
	int nStopSession_PlayNext_File_step            = IBaseStep.mLogonStep+74;
	int mChangeTermInfo_Logon_step                    =  1+3000;        //3001   
	int mAddTerms_ChangeTermInfo_step                =  2+3000;        //3002   
	int mRemoveTerms_ChangeTermInfo_step               =  3+3000;        //3003          
	int mRemoveTerm_Logon_step                    =  1+2000;        //2001      
	int mRemoveTerm_step                   = IBaseStep.mLogonStep + 2000+21;   //2021
	
	
	/**
	 * 3020 and 3021 form a logon/action pair one apart.
	 */
	int mDeletePreSession_Logon_step                   = IBaseStep.mLogonStep + 3000+20;   //3020
	int mDeletePreSession_step                   = IBaseStep.mLogonStep + 3000+21;   //3021
	
	/**
	 * By name, 3032, 3033 and 3031 match the attribute steps 71, 17 and 12 respectively.
	 */
	int mInitSessionVol_SetSessionAtrr_PlayNext_step                   = IBaseStep.mLogonStep + 3000+32;   //3032
	int mInitSessionVol_SetSessionAttr_File_step                   = IBaseStep.mLogonStep + 3000+33;   //3033
	int mInitSessionVol_SetSessionAttr_step                   = IBaseStep.mLogonStep + 3000+31;   //3031
	
}
