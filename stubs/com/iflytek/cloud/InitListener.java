// Stand-in for the iFlytek MSC speech SDK: engine initialisation callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
