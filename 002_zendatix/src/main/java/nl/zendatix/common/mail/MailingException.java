/*
 * Unchecked, so callers need not declare it. The constructors pass a message, a cause or both to
 * RuntimeException.
 */
package nl.zendatix.common.mail;

/** a mail could not be composed or sent */
public class MailingException
extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MailingException( String pMsg)
    {
        super( pMsg);
    }

    public MailingException( Throwable pCause)
    {
        super( pCause);
    }

    public MailingException( String pMsg, Throwable pCause)
    {
        super( pMsg, pCause);
    }
}
