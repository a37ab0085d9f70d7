/*
 * Group record holding an ID, a name and member terminal IDs, with the list created empty.
 */
package com.brarotro.data;

import java.util.ArrayList;

//分组信息类
public class TermGroup {
	public int groupID;// 群组ID
	public String groupName;// 群组名称
	public ArrayList<Integer> termIDList;// 终端ID列表
	public TermGroup() {
		termIDList = new ArrayList<Integer>();
	}
}
