/*
 * Callbacks for enabling, disabling or deleting a Contribuinte account.
 */
package com.veltevex.efatura.events;

import com.veltevex.efatura.dao.Contribuinte;

public interface AccountChangedListener {


    public void enableAccount(Contribuinte c);
    public void disableAccount(Contribuinte c);
    public void deleteAccount(Contribuinte c);


}
