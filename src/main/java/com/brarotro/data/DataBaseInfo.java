package com.brarotro.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The users who have logged on and the relay addresses, saved as a whole by Java serialization in
 * replaydata.bin in the app's folder.
 */
public class DataBaseInfo implements Serializable {
    /**
     * Fixed so that a saved replaydata.bin still reads after recompiling, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<User> mUserList = new ArrayList<User>();
    private ArrayList<ReplayData> mReplayList = new ArrayList<ReplayData>();

    /**
     * Returns the live list, not a copy, so a user removed from it is dropped from what is saved.
     */
    public List<User> getUserList() {
        // A field missing from an older saved file comes back null after reading, because field
        // initializers do not run then.
        if (mUserList == null)
            mUserList = new ArrayList<User>();
        return mUserList;
    }

    /**
     * When a user with this name is already stored, its password (or "" when the password is not
     * to be saved) and level are updated and true is returned. Otherwise nothing changes.
     */
    public boolean Exist(String name, String password, int level, boolean savePassword) {
        List<User> users = getUserList();
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            // Names match case-sensitively, and only the first match is updated.
            if (user != null && user.strUserName != null && user.strUserName.equals(name)) {
                user.strUserPassword = savePassword ? password : "";
                user.mUserType = level;
                return true;
            }
        }
        return false;
    }

    /**
     * No name check is made; Exist, called first, updates a user already stored instead of adding
     * a second one.
     */
    public void addUser(User user) {
        getUserList().add(user);
    }

    /**
     * Returns the live list, never null.
     */
    public List<ReplayData> getReplayList() {
        if (mReplayList == null)
            mReplayList = new ArrayList<ReplayData>();
        return mReplayList;
    }

    /**
     * A bad index throws, unlike set and remove, which ignore it.
     */
    public ReplayData get(int index) {
        return getReplayList().get(index);
    }

    /**
     * Duplicate names or addresses are accepted.
     */
    public void add(String name, String addr) {
        ReplayData data = new ReplayData();
        data.name = name;
        data.addr = addr;
        getReplayList().add(data);
    }

    public void set(String name, String addr, int index) {
        List<ReplayData> list = getReplayList();
        if (index < 0 || index >= list.size())
            return;
        ReplayData data = list.get(index);
        data.name = name;
        data.addr = addr;
    }

    public void remove(int index) {
        List<ReplayData> list = getReplayList();
        if (index < 0 || index >= list.size())
            return;
        list.remove(index);
    }
}
