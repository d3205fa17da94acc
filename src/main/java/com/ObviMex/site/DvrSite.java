package com.ObviMex.site;

/**
 * One saved DVR site.
 */
public class DvrSite {
    public String m_strName;
    public String m_strIP;
    /** 0 until a port is given; sites of type 2 have none. */
    public int m_iPort;
    public String m_strID;
    public String m_strPW;
    public boolean m_pushEn;
    /** 1 when the site is registered for push notifications. */
    public int m_pushSt;
}
