/*
 * Carries a request code, an optional payload and a bitmask of FRAGMENT_* flags.
 */
package com.branolix.utils;

/**
 * 添加Fragment所需要的参数
 */

public class Message {
    /**
     * The flags are distinct powers of two, so modes combine with |.
     */
    public static int FRAGMENT_NEW_INSTANCE = 1;
    public static int FRAGMENT_ONE_INSTANCE = 2;
    public static int FRAGMENT_BACK_STACK = 4;
    public static int FRAGMENT_ADD_MODE = 8;
    public static int FRAGMENT_REPLACE_MODE = 16;
    public static int FRAGMENT_REMOVE_MODE = 32;

    private int mWhat;
    private Object mData;
    private int mMode;


    /**
     * Takes the mode as given, with no defaults added.
     */
    public Message(int what, Object data, int mode) {
        mWhat = what;
        mData = data;
        mMode = mode;
    }

    public Message(int what) {
        this.mWhat = what;
        // Default mode 2 | 8 | 4 = 14: one instance, added, kept on the back stack. mData stays
        // null here.
        int mode = FRAGMENT_ONE_INSTANCE | FRAGMENT_ADD_MODE | FRAGMENT_BACK_STACK;
        setMode(mode);
    }

    public Message(int what, Object data) {
        this.mWhat = what;
        this.mData = data;
        int mode = FRAGMENT_ONE_INSTANCE | FRAGMENT_ADD_MODE | FRAGMENT_BACK_STACK;
        setMode(mode);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setData(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    public int getWhat() {
        return mWhat;
    }

    public int getMode() {
        return mMode;
    }

}
