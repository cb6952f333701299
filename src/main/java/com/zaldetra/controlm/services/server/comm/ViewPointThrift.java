/*
 * Opens a server view point over a Thrift client, waits for its jobs to arrive through a callback,
 * closes the view and returns what the callback collected. Both query methods first call
 * initialize to rebuild the requested fields and the Name/Value attributes. They then open a view,
 * either filtered by a selection definition or around one job. When the response rc is 1 they
 * register a new ViewPointCallbackThrift under the server callback id, block up to
 * _waitForJobsTimeOut ms, and call done before reading the jobs. The callback, the field list and
 * jobsResult stay on the instance and are later read by getError, getJobFieldValue and getResult,
 * so those reflect the last query run.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.ctmem.thrift.Attr;
import com.zaldetra.ctmem.thrift.EMSchedEntityFieldsEnum;
import com.zaldetra.ctmem.thrift.JobIdStruct;
import com.zaldetra.ctmem.thrift.OpenViewResponse;
import com.zaldetra.ctmem.thrift.USER_NOT_AUTHORIZED;
import com.zaldetra.ctmem.thrift.USER_NOT_FOUND;

import io.swagger.api.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class ViewPointThrift implements ViewPoitable {
    private static final Logger logger = LoggerFactory.getLogger(ViewPointThrift.class.getName());
    /**
     * Supplies the session, the repository client and the callback registry used by every open and
     * close in this class.
     */
    private ThriftClient tc = null;
    /**
     * Only logged by the constructor; calls send the session token taken from tc instead.
     */
    private String userToken = null;
    /**
     * The name of the view point.
     */
    protected String _vpName = "All Jobs";
    /**
     * Maximum time in milliseconds to wait for the jobs to be received from
     * the view point callback mechanism.
     */
    protected int _waitForJobsTimeOut = 60000;
    /**
     * unique view point name.
     */
    protected String _vpUniquName = "";
    /**
     * Replaced by each query whose open returns rc 1; done, getError and getJobFieldValue all read
     * whichever callback is current.
     */
    private ViewPointCallbackThrift vpCallback = null;
    /**
     * limit the number of the results.
     */
    protected int limit = 0;

    /**
     * Enum values of the fields sent with each open request; null until initialize runs, and
     * rebuilt by every query.
     */
    protected ArrayList<Integer> _vpFieldsToRequest = null;
    /**
     * Attribute list sent with each open request, rebuilt by initialize.
     */
    protected ArrayList<com.zaldetra.ctmem.thrift.Attr> _vpParams = null;
    /**
     * Last collected result, returned by getResult; left unchanged when an open returns an rc
     * other than 1.
     */
    ViewpointJobWrapper.JobsResult jobsResult = null;

    /**
     * limit is not used here directly but is handed to each callback created by a query.
     */
    public ViewPointThrift(ThriftClient cc, String userToken, int limit) {
        this.tc = cc;
        this.userToken = userToken;
        this.limit = limit;
        ViewPointThrift.logger.debug("opening view point with limit {} for user id {}", limit, userToken);
    }

    /**
     * Resets the field list to the same 18 fields on every call, then builds the attribute list
     * from parallel name and value arrays whose four flags are always "true".
     */
    public void initialize(String selDef) {
        _vpFieldsToRequest = new ArrayList<Integer>();
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_DATA_CENTER.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_START_TIME.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_END_TIME.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_RERUN_COUNTER.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_JOB_NAME.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_ORDER_ID.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_TASK_TYPE.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_ORDER_TABLE.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_APPL_TYPE.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_GRP_ORDER_ID.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_APPLICATION.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_DESCRIPTION.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_ODATE.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_GROUP_NAME.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_CPU_ID.getValue());

        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_JOB_EST_START_TIME.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_JOB_EST_END_TIME.getValue());
        _vpFieldsToRequest.add(EMSchedEntityFieldsEnum.F_BSM_DIGITS.getValue());

        // With selDef null the arrays hold 4 entries; with a selection definition they hold 5, and
        // index 4 receives the filter.
        int arraySize = 4;
        if (selDef != null) {
            arraySize = arraySize + 1;
        }
        String[] attrs = new String[arraySize];
        attrs[0] = "SendInternalAutoEdit";
        attrs[1] = "SendApplicationFields";
        attrs[2] = "SendNetPastRunInfo";
        attrs[3] = "SendEvents";

        String[] fields = new String[arraySize];
        // set all to true
        for (int i = 0; i < arraySize; i++) {
            fields[i] = "true";
        }

        if (selDef != null) {
            // Writing at arraySize - 1 places the filter after the four flags, and only when the
            // arrays were sized for it.
            attrs[arraySize - 1] = "DynamicFilter_SelectionDef";
            fields[arraySize - 1] = selDef;
        }
        set_vpParams(createAttributesHolder(attrs, fields));
        ViewPointThrift.logger.info("Successfully initialized Viewpoint!");
    }

    /**
     * Pairs names[i] with values[i] in order; the loop length comes from names, so values must be
     * at least as long.
     */
    protected ArrayList<Attr> createAttributesHolder(String[] names, String[] values) {
        ArrayList<Attr> list = new ArrayList<Attr>();
        for (int i = 0; i < names.length; i++) {
            Attr attr = new Attr();
            attr.Name = names[i];
            attr.Value = values[i];
            list.add(attr);
        }
        return list;
    }

    /**
     * Opens a filtered view for selDef, waits for its jobs and returns them; returns null when the
     * open rc is not 1, and throws ApiException on call failure or timeout.
     */
    @Override
    public ViewpointJobWrapper.JobsResult GetJobInfoBySelectionDefStr(String selDef) throws ApiException {
        OpenViewResponse vpResponse = null;
        initialize(selDef);
        try {
            vpResponse = tc.getViewpointRepositoryClient().IDL_OpenView(tc.getSession().get_sessionToken(), get_vpName(), _vpFieldsToRequest, true, get_vpParams(), 0);
        } catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND e) {
            // The user-level exceptions are listed before TException because Thrift-generated
            // exceptions extend it; both branches end as a 500 ApiException.
            ViewPointThrift.logger.error("Error: IDL_OpenView failed! Error message: " + e.getMessage());
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "error, + " + e.getMessage());
        } catch (TException e) {
            ViewPointThrift.logger.error("Error: IDL_OpenView failed! Error message: " + e.getMessage());
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "missing fields, " + e.getMessage());
        }
        ViewPointThrift.logger.info("rc from IDL_OpenView: " + Integer.toString(vpResponse.rc) + ", server context ID: "
                + vpResponse.serverCallbackId + ", unique Name: " + vpResponse.vpUniqueName);
        // Only rc 1 counts as success; any other value returns null without creating a callback or
        // closing a view.
        if (vpResponse.rc == 1) {
            this.vpCallback = new ViewPointCallbackThrift(this.limit);
            this.vpCallback.set_session(this.tc.getSession());
            this.vpCallback.setCtx(vpResponse.serverCallbackId);
            this.tc.registerCallback(vpResponse.serverCallbackId, this.vpCallback);
            // Blocks for up to _waitForJobsTimeOut ms, 60000 (one minute) by default.
            boolean completed = this.vpCallback.waitForJobsToReceived(_waitForJobsTimeOut);
            if (!completed) {
                // The view is closed before the timeout is thrown, so a failed wait still
                // unregisters the callback and closes the server view.
                done();
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                        "Error found while processing view point: Thrift callback timeout");
            }
            done();
            // Jobs are read after done; unregistering does not clear what the callback already
            // gathered.
            jobsResult = this.vpCallback.get_jobs();
        } else {
            return null;
        }
        return jobsResult;
    }

    /**
     * Same flow as the selection query, but without a selection filter, opening a view around the
     * job named by ctm and orderID.
     */
    @Override
    public ViewpointJobWrapper.JobsResult getJobInfoByNeighbourhood(String ctm, String orderID, int depth, int direction) throws ApiException {

        initialize(null);
        OpenViewResponse vpResponse = null;
        try {

            JobIdStruct jobId = new JobIdStruct();
            jobId.ctmName = ctm;
            jobId.orderID = orderID;
            // direction is passed before depth here, the reverse of this method's parameter order.
            vpResponse = tc.getViewpointRepositoryClient().IDL_OpenNeighborhoodView(tc.getSession().get_sessionToken(), get_vpName(), _vpFieldsToRequest, jobId, direction, depth, 0L, true, get_vpParams());

        } catch (USER_NOT_AUTHORIZED | USER_NOT_FOUND e) {
            ViewPointThrift.logger.error("Error: IDL_OpenView failed! Error message: " + e.getMessage());
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "error, + " + e.getMessage());
        } catch (TException e) {
            ViewPointThrift.logger.error("Error: IDL_OpenView failed! Error message: " + e.getMessage());
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "missing fields, " + e.getMessage());
        }
        ViewPointThrift.logger.debug("rc from IDL_OpenNeighborhoodView: " + Integer.toString(vpResponse.rc) + ", server context ID: " + vpResponse.serverCallbackId + ", unique Name: " + vpResponse.vpUniqueName);
        if (vpResponse.rc == 1) {
            vpCallback = new ViewPointCallbackThrift(this.limit);
            vpCallback.set_session(this.tc.getSession());
            vpCallback.setCtx(vpResponse.serverCallbackId);
            this.tc.registerCallback(vpResponse.serverCallbackId, vpCallback);
            // A timeout is turned into an ApiException, and no partial jobs are returned.
            if (!vpCallback.waitForJobsToReceived(_waitForJobsTimeOut)) {
                done();
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                        "Error found while processing view point: Thrift callback timeout");
            }
            done();
            jobsResult = vpCallback.get_jobs();

        } else
            return null;
        return jobsResult;

    }

    /**
     * Unregisters the current callback's context, then closes the view; returns false if either
     * Thrift step throws TException and true otherwise. It needs a callback from a successful
     * open.
     */
    public boolean done() {
        logger.debug("start done... call IDL_CloseView()");
        try {
            // If unregistering throws, the close call is skipped and false is returned.
            tc.getSession().getClientCallbackService().unregister(vpCallback.getCtx());
            this.tc.getSession().getThriftClientFactory().getViewpointOperationsClient().IDL_CloseView(this.tc.getSession().get_sessionToken(), vpCallback.getCtx());
        } catch (TException e) {
            ViewPointThrift.logger.error("IDL_CloseView failed to close viewpoint '" + get_vpName() + "'. Error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        logger.debug("end done... IDL_CloseView() was called");
        return true;
    }

    /**
     * Returns the middle segment of a three-part job key, e.g. "a/b/c" gives "b"; a malformed key
     * gives "".
     */
    public static String getCtmFromJobKey(String jobk) {
        String ctm = breakJobKey(jobk)[1];

        ViewPointThrift.logger.debug("job ctm is {}", ctm);
        return ctm;

    }

    /**
     * Splits on "/" and accepts exactly three parts. Since String.split drops trailing empty
     * strings, "a/b/" yields 2 parts and falls back to three empty strings.
     */
    private static String[] breakJobKey(String jobk) {
        String[] ret = jobk.split("/");
        if (ret == null || ret.length != 3) {
            ViewPointThrift.logger.warn("error breaking job key {}", jobk);
            ret = new String[3];
            ret[0] = "";
            ret[1] = "";
            ret[2] = "";
        }
        ViewPointThrift.logger.debug("job key {}", Arrays.toString(ret));
        return ret;
    }

    /**
     * getter.
     *
     * @return - the _vpName.
     */
    public String get_vpName() {
        return this._vpName;
    }

    /**
     * setter.
     *
     * @param vpName - the _vpName to set.
     */
    public void set_vpName(String vpName) {
        this._vpName = vpName;
    }

    /**
     * getter.
     *
     * @return the _vpParams
     */
    public List<com.zaldetra.ctmem.thrift.Attr> get_vpParams() {
        return _vpParams;
    }

    /**
     * setter.
     *
     * @param params - the _vpParams to set.
     */
    public void set_vpParams(ArrayList<com.zaldetra.ctmem.thrift.Attr> params) {
        this._vpParams = params;
    }

    /**
     * getter.
     *
     * @return the waitForJobsTimeOut
     */
    public int get_waitForJobsTimeOut() {
        return _waitForJobsTimeOut;
    }

    /**
     * setter.
     *
     * @param timeOut - the _waitForJobsTimeOut to set.
     */
    public void set_waitForJobsTimeOut(int timeOut) {
        this._waitForJobsTimeOut = timeOut;
    }

    /**
     * getter.
     *
     * @return the _vpUniquName
     */
    public String get_vpUniquName() {
        return _vpUniquName;
    }

    /**
     * setter.
     *
     * @param vpUniquName - the _vpUniquName to set.
     */
    public void set_vpUniquName(String vpUniquName) {
        this._vpUniquName = vpUniquName;
    }


    /**
     * getter.
     *
     * @return the vpFieldsToRequest
     */
    @Override
    public int[] get_vpFieldsToRequest() {
        // Copies the list into a new array in the same order, unboxing each Integer.
        int[] out = new int[_vpFieldsToRequest.size()];
        int i = 0;
        for (Integer n : _vpFieldsToRequest) {
            out[i++] = n;
        }

        return out;
    }

    /**
     * setter.
     *
     * @param vpFieldsToRequest - the _vpFieldsToRequest to set.
     */
    @Override
    public void set_vpFieldsToRequest(int[] vpFieldsToRequest) {
        // Replaces the list contents in place. The list must already exist, and the next query's
        // initialize call rebuilds it anyway.
        _vpFieldsToRequest.clear();
        for (int i : vpFieldsToRequest) {
            _vpFieldsToRequest.add(i);
        }
    }

    /**
     * Returns the error message of the view point callback.
     */
    @Override
    public String getError() {
        // Distinguishes "no query reached a successful open" from an error reported by the current
        // callback.
        if (vpCallback == null) {//callback was not even created.
            return "view point callback was not created yet";
        }
        return "internal error (" + vpCallback.getErrorMessage() + ")";
    }

    @Override
    public String getJobFieldValue(ViewpointJobWrapper job, EMSchedEntityFieldsEnum field) {
        // The callback's id map turns the field's enum value into a position in the job's value
        // array. The field must be one the callback mapped.
        int enumValue = field.getValue();
        int indexForValues = this.vpCallback.getIdsMap().get(enumValue);
        return job.getValues()[indexForValues];
    }

    @Override
    public ViewpointJobWrapper.JobsResult getResult() {
        // Holds the last successful query's jobs, or null if none completed.
        return this.jobsResult;
    }

}
