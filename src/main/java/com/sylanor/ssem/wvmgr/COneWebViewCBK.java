package com.sylanor.ssem.wvmgr;

public interface COneWebViewCBK {
    void afterExecute();
}
