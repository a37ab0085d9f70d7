/*
 * Bundles a user type, name and password for Java serialization.
 */
package com.brarotro.data;

import java.io.Serializable;

public class User implements Serializable {
    public int mUserType;
    public String strUserName;
    public String strUserPassword;
}
