package com.ixdaren.mobileehr.common;

/**
 * Implemented by the screens that show the progress overlay of background work.
 */
public interface HandlesProgress
{
    void showProgressView(String progressTitle);

    void hideProgressView();

    void resetProgress(String progressTitle);
}
