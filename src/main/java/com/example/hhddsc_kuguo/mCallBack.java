/*
 * Result callback: onSuccess carries a typed result, and onError carries a code and a message.
 */
package com.example.hhddsc_kuguo;

public interface mCallBack<T> {
    
    void onSuccess(T result);  
    void onError(int ResultCode, String Error);  
}
