/*
 * Declares a checked exception that callers must catch or declare, optionally carrying a message.
 */
package com.sytelix.calmobb.exceptions;

public final class ObbException extends Exception 
{
    public ObbException()
    {
        super();
    }
    
    public ObbException(final String message)
    {
        super(message);
    }
}
