/*
 * Keeps one shared program tree in memory: a root directory node built by initRoot, plus a current
 * directory that index-based delete and rename act on. getInstance creates the single instance on
 * first use, and destroy drops it so the next call builds a fresh one. clear rebuilds the root and
 * points the current directory back to it.
 */
package com.brarotro.data;

import java.util.Comparator;

/*
 * 节目对应的相关参数 
 */
public class ProgramDataMana {
	static  ProgramDataMana mProgramDataMana;
	
	ProgramTreeBranch  root;//根节点
	ProgramTreeBranch  mCurParent;//当前的节点

	static public ProgramDataMana getInstance(){
		if(null == mProgramDataMana){
			mProgramDataMana = new ProgramDataMana();
		}
		return mProgramDataMana;
	}

	static public void destroy() {
		mProgramDataMana = null;
	}
	
	public void clear(){
		initRoot();
		mCurParent = root;
	}

	//删除子节点
	public void delSubByIndex(int nIndex){
		// nIndex indexes the current directory's child list directly, so an index out of range
		// throws.
		if(null != mCurParent){
			mCurParent.mSun.remove(nIndex);
		}
	}

	//重命名子节点
	public void renSubByIndex(int nIndex,String strName){
		if(null != mCurParent){
			mCurParent.mSun.get(nIndex).mstrProgramName = strName;
		}
	}

	public ProgramTreeBranch getRoot(){
		return root;
	}
	
	public ProgramTreeBranch getCurParent(){
		return mCurParent;
	}
	public void setCurParent(ProgramTreeBranch mCurParent) {
		this.mCurParent = mCurParent;
		// A null argument falls back to the root, so this setter never leaves mCurParent null.
		if(null == this.mCurParent){
			this.mCurParent = root;
		}
	}
	
	public void clearSelForAll(){
		clearSelForBranch(root);
	}

	public ProgramTreeBranch getNode(int nProgramID) {
		return getNode(nProgramID, root);
	}

	/**
	 * Depth-first search that returns the first non-directory node with the ID, descending into
	 * directories in list order; directories never match, and a null child list yields null.
	 */
	private ProgramTreeBranch getNode(int nProgramID, ProgramTreeBranch rootLevel) {
		ProgramTreeBranch ret = null;
		if (rootLevel == null || rootLevel.mSun==null) return ret;
		int size = rootLevel.mSun.size();
		for (int i = 0; i < size; i++) {
			ProgramTreeBranch branch = rootLevel.mSun.get(i);
			if (branch.bDir) {
				ret = getNode(nProgramID, branch);
			}
			else {
				if (nProgramID == branch.mProgramID) {
					ret = branch;
				}
			}
			if (ret != null) {
				break;
			}
		}
		return ret;
	}

	void clearSelForBranch(ProgramTreeBranch rootLevel){
		if(null == rootLevel || null == rootLevel.mSun){
			return;
		}
		int nSize = rootLevel.mSun.size();
		for(int i=0;i<nSize;i++){
			ProgramTreeBranch  treedata = rootLevel.mSun.get(i);
			if(treedata.bDir){
				clearSelForBranch(treedata);
			}
			else{
				treedata.bSel = false;
			}
		}
	}
	
	ProgramDataMana(){
		initRoot();
		mCurParent = root;
	}

	void initRoot(){
		root = new ProgramTreeBranch();
		root.bDir = true;
		root.bPublic = true;
		root.mParentID = -1;
		root.mParent = null;
		root.mProgramID = 0;
		// The root starts with a null child list, which getNode and clearSelForBranch treat as
		// empty.
		root.mSun = null;
		root.mstrProgramName = "根目录";
	}

	public static class SortComparator implements Comparator{
		public int compare(Object lhs, Object rhs) {
			ProgramTreeBranch left = (ProgramTreeBranch)lhs;
			ProgramTreeBranch right = (ProgramTreeBranch)rhs;
			// Directories sort before programs, and entries of the same kind compare by name with
			// String.compareTo, so a directory "b" comes before a program "a".
			int nFlge0 = left.bDir?1:0;
			int nFlge1 = right.bDir?1:0;
			if(nFlge0>nFlge1){
				return -1;
			}
			else if(nFlge0<nFlge1){
				return 1;
			}
			return left.mstrProgramName.compareTo(right.mstrProgramName);
			
		}		
	}
}
