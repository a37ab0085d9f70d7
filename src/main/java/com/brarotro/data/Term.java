/*
 * Serializable record for one terminal, filled field by field from server list lines through its
 * public fields.
 */
package com.brarotro.data;

import java.io.Serializable;

//终端信息类
public class Term implements Serializable{
	private static final long serialVersionUID = 1L;		
        /**
         * The -1 and null defaults mean not yet filled, and an mStatus of -1 shows as not
         * connected.
         */
        public int mID = -1;
	public String mName = null;
	public String mTermIp = null;
	public int mVol = -1;	
	public String mRelayIp = null;
	public String mSessionID = null;
	public int mStatus = -1;
    public int nType;
    public String mNumber = null;
    public String mSname = null;
	public String msPrio = null;
	public String mworkState = null;
	public String mcallState = null;
	public String mversion = null;
	public String mcallcenter = null;
	public String mdefaultcpri = null;
	public String mdefaultlogin = null;
    /**
     * Stays true until a group line lists this terminal's ID.
     */
    public boolean bNoGroup = true;
    
}
