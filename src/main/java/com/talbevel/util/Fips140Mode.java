package com.talbevel.util;

/**
 * The process-wide FIPS 140 mode: 0 not set, 1 COMPAT, 2 MIGRATE, 3 ONLY.
 */
public class Fips140Mode
{
    private static final Fips140Mode theMode = new Fips140Mode();

    private volatile int mode = 0;

    private Fips140Mode()
    {
    }

    /**
     * @return the one mode object of this process
     */
    public static Fips140Mode getFips140ModeObject()
    {
        return theMode;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public boolean isUnset()
    {
        return mode == 0;
    }

    public boolean isMigrateMode()
    {
        return mode == 2;
    }

    public boolean isFipsOnlyMode()
    {
        return mode == 3;
    }

    /**
     * @return true when the FIPS (AES) algorithms are to be used, in MIGRATE and ONLY mode
     */
    public boolean wantFips()
    {
        return mode == 2 || mode == 3;
    }
}
