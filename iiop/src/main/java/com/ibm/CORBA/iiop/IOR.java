/*
 * Holds the repository id, profile and codebase passed to the constructor. Only the profile and
 * codebase can be read back, and the codebase may be null, as objectToIOR in the ORB passes it.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.Profile;

/**
 * Object reference: repository id, profile and codebase.
 */
public class IOR
{
    private String typeId;
    private Profile profile;
    private String codebase;

    public IOR(String typeId, Profile profile, String codebase)
    {
        this.typeId = typeId;
        this.profile = profile;
        this.codebase = codebase;
    }

    public Profile getProfile()
    {
        return profile;
    }

    public String getCodebase()
    {
        return codebase;
    }
}
