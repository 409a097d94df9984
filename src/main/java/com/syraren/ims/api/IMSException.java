/*
 * Exception that carries either an HTTP failure, made of a status code, reason line and server
 * message, or a wrapped cause. getMessage and toString choose their text by whether a cause is
 * set.
 */
package com.syraren.ims.api;

public class IMSException extends Exception
{
	private static final long serialVersionUID = -148591111754043945L;

	protected String mServerMessage = null;

	protected int mStatusCode = -1;

	protected Exception mCause = null;

	protected String mReasonLine = null;


	/**
	 * The cause stays null, so the messages take the HTTP form.
	 */
	public IMSException(int statusCode,String serverMessage,String reasonLine) 
	{
		mStatusCode = statusCode;
		mServerMessage = serverMessage;
		mReasonLine = reasonLine;
	}


	/**
	 * @param cause
	 */
	public IMSException(Exception cause)
	{
		super(cause);
		mCause = cause;
	}


	/**
	 * @return the serverMessage
	 */
	public String getServerMessage()
	{
		return mServerMessage;
	}


	/**
	 * @return the statusCode
	 */
	public int getStatusCode()
	{
		return mStatusCode;
	}


	/**
	 * @return the reasonLine
	 */
	public String getReasonLine()
	{
		return mReasonLine;
	}


	/**
	 * Returns the stored cause, which is null for the HTTP form.
	 */
	@Override
	public Throwable getCause()
	{
		return mCause;
	}

	@Override
	public String getMessage()
	{
		String retVal = null;
		if (mCause != null)
		{
			// Falls back from the cause's message to its toString and then to its class name, so
			// the text is not built from a null.
			String excMsg = mCause.getMessage();
			if (excMsg == null)
			{
				excMsg = mCause.toString();
				if (excMsg == null)
				{
					excMsg = mCause.getClass().getName();
				}
			}
			retVal =  "Exception Thrown: " + excMsg;
		}
		else
		{
			// For example, status 404, reason "Not Found" and body "x" give "HTTP Protocol Error:
			// 404 Not Found", a line break, and then "x".
			retVal = "HTTP Protocol Error: "+String.valueOf(mStatusCode)+" " + mReasonLine + "\n"	+ mServerMessage;
		}
		return retVal;
	}


	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return (mCause != null)? "Exception Thrown: " + mCause.toString(): "HTTP Protocol Error: "+String.valueOf(mStatusCode)+" " + mReasonLine + "\n" + mServerMessage;
	}


}
