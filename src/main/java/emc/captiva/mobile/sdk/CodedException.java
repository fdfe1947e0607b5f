package emc.captiva.mobile.sdk;

/**
 * An exception extended with error code.
 *
 */
public final class CodedException extends Exception
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 for the message-only constructors unless setCode is called later.
	 */
	private long code = -1;

	CodedException(int code, String message)
	{
		super(message);
		this.code = code;
	}
	
	CodedException(int code, Throwable e) {
		super(e);
		this.code = code;
	}

	CodedException(String message) {
		super(message);
	}
	
	CodedException(String message, Throwable e) {
	    super(message, e);
	}

	/**
	 * Returns error code of the exception.
	 * @return error code
	 */
	public final long getCode() {
		return code;
	}
	
	void setCode(int code) {
		this.code = code;
	}
}
