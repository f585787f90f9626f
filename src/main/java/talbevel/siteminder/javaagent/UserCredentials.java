/*
 * Pairs a user name with a password; both are public, stored as given and may be null.
 */
package talbevel.siteminder.javaagent;

/**
 * A user's name and password.
 */
public class UserCredentials
{
    public String name;
    public String password;

    public UserCredentials()
    {
    }

    public UserCredentials(String name, String password)
    {
        this.name = name;
        this.password = password;
    }
}
