package com.brarotro.data;

import java.io.Serializable;

/**
 * One relay (forwarding) address with its display name, kept in DataBaseInfo and saved with it.
 */
public class ReplayData implements Serializable {
    /**
     * Fixed so that saved relay lists still read after recompiling.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String addr;
}
