/*
 * Receives batches of viewpoint events over a Thrift callback, dispatches each by its numeric
 * event type to a handler, and collects job records into a list exposed through a JobsResult. A
 * caller registers this object through getProcessor and getErrorHandler, then blocks in
 * waitForJobsToReceived until handle_TRF_NewJobsEnd sets a volatile flag and notifies the shared
 * monitor, or until the timeout runs out. The begin event records the announced job count and
 * field order; add, full-update and delete events then edit the jobs list, and reaching the
 * optional limit ends collection early. Error attributes accumulate into a text buffer read
 * through getErrorMessage.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;
import com.zaldetra.ctmem.callbackservice.IErrorHandler;
import com.zaldetra.ctmem.thrift.Attr;
import com.zaldetra.ctmem.thrift.BimData;
import com.zaldetra.ctmem.thrift.EMSchedEntityFieldsEnum;
import com.zaldetra.ctmem.thrift.ViewBuilderEvent;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_AddJobs;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_BeginNet;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_BimData;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_Del_CTM;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_Error;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_LoadNet;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_PlaybackStatus;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_Status;
import com.zaldetra.ctmem.thrift.ViewBuilderEventData_UpdJob;
import com.zaldetra.ctmem.thrift.ViewpointJob;
import com.zaldetra.ctmem.thrift.ViewpointRefresh;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewPointCallbackThrift implements ViewpointRefresh.Iface, IClientCallbackServiceRegister {
	

	private static final Logger _logger = LoggerFactory.getLogger(ViewPointCallbackThrift.class.getName());
	
	/**
	 * Maps each EMSchedEntityFieldsEnum value from the begin event to its zero-based position in
	 * that event's field sequence; for example, an enum whose value is 7 listed first maps 7 to 0.
	 */
	protected HashMap<Integer, Integer> idsMap = new HashMap<Integer, Integer>();	
	
	/**
	 * Holds the collected jobs; jobsResult is built from it at construction and is what get_jobs
	 * returns.
	 */
	ArrayList <ViewpointJobWrapper> jobs = new ArrayList <ViewpointJobWrapper>();
	ViewpointJobWrapper.JobsResult jobsResult = new ViewpointJobWrapper.JobsResult(jobs);
	
	/**
	 * Monitor shared by handle_TRF_NewJobsEnd (notifier) and waitForJobsToReceived (waiter).
	 */
	private Object _jobsReceivedObj = new Object();
	/**
	 * Volatile so that the event loop's check and the waiting thread see the end-of-collection
	 * write even when they read it outside the monitor.
	 */
	private volatile boolean _jobsReceivedFlag = false;
	
	private Object _resulotionIdReceived = new Object();
	private boolean _resulotionIdFlag = false;	
	
	protected BimData _BimData = null;
	protected String _ResolutionId = null;
	
	private EMThriftSession _session = null;
	private String ctx = "";
	/**
	 * Collects text from error events and from a mismatched error payload, for getErrorMessage.
	 */
	private StringBuffer errorMessage = new StringBuffer();
	//max number of jobs to collect.
	//>0 means there is a limit, otherwise, no limits
	private int limit = 0;

	/**
	 * A limit of zero or below leaves collection unbounded; see isLimitReached.
	 */
	public ViewPointCallbackThrift(int limit) {
		this.limit = limit;
	}
	
	@Override
	public void IDL_SendEvents(List<ViewBuilderEvent> events)
			throws TException {
		
		_logger.debug("IDL_SendEvents called: #events " + Integer.toString(events.size()));
		for (ViewBuilderEvent e : events){
			// Once collection has ended, whether by an end event or by hitting the limit, the rest
			// of this batch and every later batch are skipped.
			if (_jobsReceivedFlag) break;
			// Dispatches on raw type codes; in each case a payload that does not match the code is
			// logged and the event is dropped.
			switch (e.eventType){
				
			case 3: // BeginNet
				if (e.getEventData().isSetBeginNet()){
					handle_TRF_NewJobsBegin(e.getEventData().getBeginNet());
				}
				else{
					_logger.error("ERROR: Mismatch EventData type.");
				}	
				break;
			case 5: // AddJobs
				if (e.getEventData().isSetAddJobs()){
					handle_TRF_AddJobs(e.getEventData().getAddJobs());
				}
				else{
					_logger.error("ERROR: Mismatch EventData type.");
				}				
			break;
			case 6: // FullJob
				if (e.getEventData().isSetFullJob()){
					handle_TRF_AddJob(e.getEventData().getFullJob());
				}
				else{
					_logger.error("ERROR: Mismatch EventData type.");
				}					
			break;
			case 7: // UpdJob (Full)
				if (e.getEventData().isSetFullJob()){
					handle_TRF_UpdateJobFull(e.getEventData().getFullJob());
				}
				else{
					_logger.error("ERROR: Mismatch EventData type.");
				}				
			break;				
			case 8: // DelJob
                if (e.getEventData().isSetJobKey()) {
                    handle_TRF_DelJob(e.getEventData().getJobKey());
            } else {
                _logger.error("ERROR: Mismatch EventData type.");
            }
            break;
			case 4: // EndNet
				if (e.getEventData().isSetEndNet()){
					handle_TRF_NewJobsEnd();
				}
				else{
					_logger.error("ERROR: Mismatch EventData type.");
				}				
				break;
			case 1: // IDL_TRF_Error
				if (e.getEventData().isSetVperror()){
					handle_TRF_Error(e.getEventData().getVperror());
				}
				else{
					_logger.error("ERROR: Mismatch EventData type.");
					// Only the error case records a mismatch in errorMessage, so callers see it
					// through getErrorMessage.
					errorMessage.append("Mismatch EventData type");
				}	
			break;
			
		case 2:  // IDL_TRF_LoadNetRecommended
			if (e.getEventData().isSetLoadnet()){
				handle_TRF_LoadNetRecommended(e.getEventData().getLoadnet());
			}
			else{
				_logger.error("ERROR: Mismatch EventData type.");
			}		
			break;
		
		case 14: // IDL_TRF_BimData
			if (e.getEventData().isSetBimData()){
				handle_TRF_BimData(e.getEventData().getBimData());
			}
			else{
				_logger.error("ERROR: Mismatch EventData type.");
			}		
			break;
					
		case 12: // TRF_InformPlaybackStatus
			if (e.getEventData().isSetPlayBackStatus()){
				handle_TRF_InformPlaybackStatus(e.getEventData().getPlayBackStatus());
			}
			else{
				_logger.error("ERROR: Mismatch EventData type.");
			}		
			break;
			
		case 11: // TRF_InformStatus
			if (e.getEventData().isSetVpStatus()){
				handle_TRF_InformStatus(e.getEventData().getVpStatus());
			}
			else{
				_logger.error("ERROR: Mismatch EventData type.");
			}		
			break;
			
		case 9: // UpdJob (Parts)
			if (e.getEventData().isSetJobUpdate()){
				handle_TRF_UpdateJob(e.getEventData().getJobUpdate());
			}
			else{
				_logger.error("ERROR: Mismatch EventData type.");
			}		
			break;
		
		case 10: // DEL_CTM
			if (e.getEventData().isSetDelCTM()){
				handle_TRF_DelCtm(e.getEventData().getDelCTM());
			}
			else{
				_logger.error("ERROR: Mismatch EventData type.");
			}		
			break;
			// Unrecognised codes are logged at info level and ignored; they do not end collection.
			default:_logger.info("IDL_SendEvents code: " + Integer.toString(e.eventType) + " NOT IMPL !!!");
				break;
			}	
		}
		
	}
	@Override
	public TProcessor getProcessor() {
		// Each call wraps this same instance, so every processor feeds the same jobs list and
		// flags.
		return new ViewpointRefresh.Processor<ViewpointRefresh.Iface>(this);
	}

	
	@Override
	public IErrorHandler getErrorHandler() {
		// The handler only logs; it does not set the received flag, so a waiting caller keeps
		// waiting until its timeout.
		return new simpleErrorHandler();
	}
	
	public class simpleErrorHandler implements IErrorHandler{		
		@Override
		public void handleError(String ctx, boolean isRegistered, Throwable e) {
			_logger.error("ERROR HANDLER: CTX: " + ctx + ", isRegistered: " + isRegistered + ", error message: " + e.getMessage());			
		}
	}
	
	
	public void handle_TRF_AddJob(ViewpointJob addJob){		
		// Logs the key even when the limit check discarded the job.
		addJobWithLimitCheck(addJob);
		_logger.debug("handle_TRF_AddJob: " + addJob.getKey());
	}
	
	public void handle_TRF_AddJobs(ViewBuilderEventData_AddJobs addJobs){
		for (ViewpointJob j : addJobs.getJobsSeq()){
			_logger.debug("handle_TRF_AddJobs: " + j.getKey());
			
			//verify that we are not over the limitReached
			addJobWithLimitCheck (j);
		}
	}
	
	
	//call the handle_TRF_NewJobsEnd as it hints it needs to end the read sequence
	private void endCollectUponLimitReached() {
		// Ends collection exactly as an end-of-net event would: it sets the flag and wakes any
		// waiter.
		handle_TRF_NewJobsEnd();
		
	}
	
	public void handle_TRF_DelCtm(ViewBuilderEventData_Del_CTM delCTM){
		_logger.info("handle_TRF_DelCtm: " + delCTM.getCtmName() + " METHOD NOT IMPLEMENTED");
	}
	
	public void handle_TRF_NewJobsEnd(){
		_logger.info("handle_TRF_NewJobsEnd called");
		// The flag is set before notifying, and the waiter checks it under the same monitor, so a
		// caller that arrives after the notify still returns true without waiting.
		_jobsReceivedFlag = true;
		synchronized(_jobsReceivedObj){
			_jobsReceivedObj.notifyAll();
		}
	}
	
	public void handle_TRF_DelJob(String jkey){
        _logger.info("handle_TRF_DelJob: " + jkey);
        // Removes only the first job with the key; the break is required because removing and then
        // continuing a for-each over an ArrayList throws ConcurrentModificationException.
        for (ViewpointJobWrapper job : jobs) {
            if (job.getKey().equals(jkey)) {
                jobs.remove(job);
                _logger.debug("remove job {}", jkey);
                break;
            }
		}
	}
	
    public void handle_TRF_Error(ViewBuilderEventData_Error e) {
		_logger.info("handle_TRF_Error called type: " + e.getErrType().toString());
		// Each attribute is appended as "name:value" followed by a newline, so several error
		// events build a multi-line message.
		for (Attr attr : e.getMsgParams()){
			_logger.info("handle_TRF_Error: " + attr.getName() + " <===> " + attr.getValue());
			errorMessage.append(attr.getName() + ":" + attr.getValue() + "\n");
		}
	}
	
	public void handle_TRF_InformPlaybackStatus(ViewBuilderEventData_PlaybackStatus playbcaklStatus) {
		_logger.info("handle_TRF_InformPlaybackStatus called");
		_logger.info("Timestamp: " + Long.toString(playbcaklStatus.getTimestamp()));
		_logger.info("RequestID: " + Long.toString(playbcaklStatus.getRequestID()));
		_logger.info("SerialNumber: " + Long.toString(playbcaklStatus.getSerialNumber()));
		for (Attr attr : playbcaklStatus.getPlayerInfo()){
			_logger.info("handle_TRF_InformPlaybackStatus: " + attr.getName() + " <===> " + attr.getValue());
		}				
	}

	public void handle_TRF_InformStatus(ViewBuilderEventData_Status vpStatus) {
		_logger.info("handle_TRF_InformStatus called");
		for (Attr attr : vpStatus.getStatusAttributes()){
			_logger.info("handle_TRF_InformStatus: " + attr.getName() + " <===> " + attr.getValue());
		}		
	}
	
	public void handle_TRF_LoadNetRecommended(ViewBuilderEventData_LoadNet loadNet) {
		_logger.debug("{} not implemented", new Object(){}.getClass().getEnclosingMethod().getName());

	}	

	public void handle_TRF_NewJobsBegin(ViewBuilderEventData_BeginNet beginNet){	
		_logger.info("handle_TRF_NewJobsBegin: numjobs: " + Integer.toString(beginNet.getNumberOfJobs()));
		// Stores the announced total so the result can be compared with the number of jobs
		// actually received.
		this.jobsResult.setTotalShouldBe(beginNet.getNumberOfJobs());

		int count = 0;
		for (EMSchedEntityFieldsEnum e : beginNet.getFieldsSeq()){
			
			// Positions follow the order of the field sequence; a repeated enum value keeps the
			// later position.
			idsMap.put(e.getValue(), count++);
		}			
	}	

	
	public void handle_TRF_NewJobsIncrementalBegin(int njobs, String[] ctms) {
		_logger.debug("{} not implemented", new Object(){}.getClass().getEnclosingMethod().getName());
	}

	
	public void handle_TRF_UpdateJob(ViewBuilderEventData_UpdJob updJob) {
		_logger.debug("{} not implemented", new Object(){}.getClass().getEnclosingMethod().getName());
	}
	
	public void handle_TRF_UpdateJobFull(ViewpointJob fullJob){
		_logger.info("handle_TRF_UpdateJobFull: " + fullJob.getKey());
        // A full update replaces the job: the old entry is removed by key, and the new one is
        // appended at the end of the list. If the limit is already reached, the old entry is still
        // removed, but the new one is dropped and collection ends.
        for (ViewpointJobWrapper job : jobs) {
            if (job.getKey().equals(fullJob.getKey())) {
                jobs.remove(job);
                _logger.debug("remove job {}", fullJob.getKey());
                break;
            }
		}
		
		addJobWithLimitCheck(fullJob);
	}
	
	public void handle_TRF_BimData(ViewBuilderEventData_BimData bimData) {
		_logger.debug("{} not implemented", new Object(){}.getClass().getEnclosingMethod().getName());
	}


	public String getCtx() {
		return ctx;
	}

	public void setCtx(String ctx) {
		this.ctx = ctx;
	}
	public HashMap<Integer, Integer> getIdsMap() {
		return idsMap;
	}

	public ViewpointJobWrapper.JobsResult get_jobs() {
		return jobsResult;
	}

	public EMThriftSession get_session() {
		return _session;
	}

	public void set_session(EMThriftSession _session) {
		this._session = _session;
	}

	public BimData get_BimData() {
		return _BimData;
	}

	public String get_ResolutionId() {
		return _ResolutionId;
	}
	
	/**
	 * Returns true once collection has ended and false if the timeout passes first; a value of 0
	 * waits with no timeout, as Object.wait(0) does. An interrupt is logged, and the current flag
	 * value is returned.
	 */
	public boolean waitForJobsToReceived(int milliseconds){
		synchronized(_jobsReceivedObj){
			//may happen but just to be safe.
			if (_jobsReceivedFlag) return _jobsReceivedFlag;
			try {
				// wait releases the monitor, which lets handle_TRF_NewJobsEnd enter it and call
				// notifyAll.
				_jobsReceivedObj.wait(milliseconds);
			} catch (InterruptedException e) {
				_logger.error("waitForJobsToReceived has failed while waiting for a thread... Error Message:" + e.getMessage());
			}
			return _jobsReceivedFlag;
		}
	}
	
	public String getErrorMessage() {
		return errorMessage.toString();
	}
	
	private boolean isLimitReached() {
		// With a limit of 3, a list of 3 jobs counts as reached, so a 4th add is refused; with a
		// limit of 0, the limit is never reached.
		return limit > 0 && jobs.size() >= limit;
	}
	
	private void addJobWithLimitCheck (ViewpointJob vpJob) {
		// The job that hits the limit is discarded rather than added: with a limit of 2, the third
		// incoming job ends collection and is not stored.
		if (isLimitReached()) {
			_logger.debug("Number of jobs reached limit of {}",limit);
			endCollectUponLimitReached();
		}	else {
			jobs.add(new ViewpointJobWrapper(vpJob));
		}
	}
}
