/*
 * Checked exception with no behaviour of its own; its four constructors hand message and cause
 * directly to Exception.
 */
package customer.exception;

public class AppDataException extends Exception
{
	private static final long serialVersionUID = -3451891568732139439L;

	public AppDataException()
	{
		super();
	}

	public AppDataException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public AppDataException(String detailMessage)
	{
		super(detailMessage);
	}

	public AppDataException(Throwable throwable)
	{
		super(throwable);
	}

}
