package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

/**
 * Implementation of ICommandStdCallback. This class is used to log the command output to the main provisioning
 * logs.
 */
public class CommandCallbackLogNewOutputAsInfo extends ICommandStdCallback 
{
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(CommandCallbackLogNewOutputAsInfo.class.getName());
	/**
	 * Hold the last full text logged. Each later text has this removed from its start, so only the
	 * new part is logged.
	 */
	private String prevErr = "";
	private String prevOutput = "";
	private String prefix = null;

    /**
     * Instantiates a new command call back the will log the command output as info with the given name,
     * and a prefix that will be used to distinguish between different commands' output on the logs.
     *
     * @param name the name to log the output with
     * @param prefix the prefix to use, to distinguish between this commands output lines and other commands
     */
    public CommandCallbackLogNewOutputAsInfo(String name, String prefix)
    {
        setName(name);
        this.prefix = prefix;
    }

	/**
     * Instantiates a new command call back the will log the command output as info with the given name.
     *
     * @param name the name using which to log the general output
     */
	public CommandCallbackLogNewOutputAsInfo(String name) 
	{
		setName(name);
	}


	/* (non-Javadoc)
	 * @see com.zaldetra.controlm.services.provision.ICommandStdCallback#newOutputArrived(java.lang.String)
	 */
	@Override
	public void newOutputArrived(String out) {
		// Sometimes the output might return all lines again we only need to log the new one
		String newOutput = out.startsWith(prevOutput)? out.substring(prevOutput.length()) : out;
		// execute passes the whole buffer on every poll, so stripping the previous text leaves
		// only new output. If the text no longer starts with it, all of it is logged again.
		if (!newOutput.isEmpty()) {
		    String[] splitNewOutput = newOutput.split("\n");
		    if (prefix == null){
		        logger.info(newOutput);
		    }
		    else {
		        for (String line : splitNewOutput)
		        {
		            // With a prefix, output is logged line by line and blank lines are dropped.
		            // Without one, it is logged as a single block.
		            if (!line.trim().isEmpty())
		            {
		                logger.info(prefix+": "+line);
		            }		            
		        }
		    }
			// Updated only when something new was logged.
			prevOutput = out;
		}
		
	}

	/* (non-Javadoc)
	 * @see com.zaldetra.controlm.services.provision.ICommandStdCallback#newErrArrived(java.lang.String)
	 */
	@Override
	public void newErrArrived(String err) {
		// Sometimes the error might return all lines again we only need to log the new one
		String newError = err.startsWith(prevErr)? err.substring(prevErr.length()) : err; 
		if (!newError.isEmpty()) {
			logger.warn(newError);
			prevErr = err;
		}
		
	}

}
