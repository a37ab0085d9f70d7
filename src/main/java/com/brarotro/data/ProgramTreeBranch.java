/*
 * One node of the program tree: a directory when bDir is true, with children in mSun and a parent
 * link in mParent, otherwise a program with a duration, local file ID and selection flag.
 */
package com.brarotro.data;

import java.util.ArrayList;

/*
 * 节目
 */
public class ProgramTreeBranch {
	public int  mProgramID;//代表BranchID
	public int  nduraion;//时长
	public  String  mstrProgramName;//名称
	public int nLocalFileID;
	public  int  mParentID;
	public boolean  bDir;//是否是目录
	public boolean  bPublic;//是否是公有
	public String   strOwner;
	public boolean  bSel;
	public ProgramTreeBranch  mParent;//父节点
	public ArrayList<ProgramTreeBranch>  mSun;//子节点
	
}
