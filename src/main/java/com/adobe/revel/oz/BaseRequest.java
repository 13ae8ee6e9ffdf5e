/*
 * One blocking server call that yields T, which cancelRequest can abort.
 */
package com.adobe.revel.oz;

/**
 * One request to the Oz or IMS servers.
 */
public interface BaseRequest<T> {
    public T doRequest() throws OzException;

    public void cancelRequest();
}
