package com.zaldetra.controlm.services.provision;

/**
 * Implementation of ICommandStdCallback. This class is used to save the command output to a returnable field
 * so that it will be returned to the calling method.
 */
public class CommandCallbackSaveAllOutput extends ICommandStdCallback {

    private String out;
    private String err;

    /**
     * Instantiates a new callback for the given name.
     *
     * @param name the name to save the command output and error outputs with
     */
    public CommandCallbackSaveAllOutput(String name)
    {
        setName(name);
    }

    /* (non-Javadoc)
     * @see com.zaldetra.controlm.services.provision.ICommandStdCallback#newOutputArrived(java.lang.String)
     */
    @Override
	public void newOutputArrived(String out) {
		// Each call replaces the field. Because execute passes the accumulated buffer, the last
		// call holds the whole output.
		this.out = out; 
	}

    /* (non-Javadoc)
     * @see com.zaldetra.controlm.services.provision.ICommandStdCallback#newErrArrived(java.lang.String)
     */
    @Override
	public void newErrArrived(String err) {
		this.err = err;	 
	}

    /**
     * Gets the out.
     *
     * @return the out
     */
    public String getOut() {
		// Null when the command wrote nothing to stdout.
		return out;
	}

    /**
     * Gets the err.
     *
     * @return the err
     */
    public String getErr() {
		return err;
	}

}
