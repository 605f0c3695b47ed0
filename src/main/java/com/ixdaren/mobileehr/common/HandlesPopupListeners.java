package com.ixdaren.mobileehr.common;

import com.ixdaren.mobileehr.components.Popup;

/**
 * Implemented by screens whose popups lose their listeners when re-created, e.g. after a rotation.
 */
public interface HandlesPopupListeners
{
    void addMissingPopupListeners(Popup popup);
}
