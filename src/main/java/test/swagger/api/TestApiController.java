/*
 * Exposes four test endpoints, and every one of them runs the same fixed sequence before
 * delegating: start timing if metrics are on, fetch the server version and take the token from the
 * request, call FutureApiEnabler with version bounds, validate the arguments under an operation
 * name, resolve an Annotation, and call the Impl picked for that call by RunEnvironment.isLocal().
 * The Impl may set a status on a per-request HttpStatusHolder, and that status becomes the
 * response status. The finally block always releases the request's Thrift client from
 * ThriftSessionPool, and it records metrics when they are being measured.
 */
package test.swagger.api;

import com.zaldetra.controlm.services.server.TestApi.LocalTestApiImpl;
import com.zaldetra.controlm.services.server.TestApi.RemoteTestApiImpl;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.annotation.AnnotationValidationService;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.ThriftSessionPool;
import com.zaldetra.controlm.services.server.BaseRequestImpl;
import com.zaldetra.controlm.services.server.FutureApiEnabler;
import com.zaldetra.controlm.services.server.metrics.MetricsStorage;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;
import com.zaldetra.controlm.services.server.validation.ApiValidationService;
import com.zaldetra.controlm.services.server.validation.ValidationApiObject;
import com.zaldetra.controlm.services.server.RunEnvironment;

import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import test.swagger.model.ObjectArray1;
import test.swagger.model.ObjectSimple1;
import test.swagger.model.ObjectWithArray1;

@Controller
public class TestApiController implements TestApi {

    static final Logger log = LoggerFactory.getLogger(TestApi.class.getName());
    /**
     * Contract for the local and remote backends: each method gets the validated arguments, the
     * raw request, a status holder it may set, and the resolved annotation, and its return value
     * becomes the response body.
     */
    public static abstract class Impl extends BaseRequestImpl {
        public abstract Void objectWithArrayOp(ObjectWithArray1 objectWithArray1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws io.swagger.api.ApiException ;
        public abstract Void postObjectArray(ObjectArray1 objectArray1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws io.swagger.api.ApiException ;
        public abstract Void postPathParameter(String pathString1, Integer pathInt1, Boolean pathBool1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws io.swagger.api.ApiException ;
        public abstract Void postSimpleParameters(ObjectSimple1 body1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws io.swagger.api.ApiException ;
    }

    /**
     * Both backends are injected, but each call uses only one of them, chosen by getImpl.
     */
    private LocalTestApiImpl       localImpl;
    private RemoteTestApiImpl      remoteImpl;
    private ApiValidationService validationService;
    private AnnotationValidationService annotationValidationService;
    private com.zaldetra.controlm.services.server.cms.ThriftCmsApi cmsApi;

    /**
     * Injected after construction instead of through the constructor, and every use checks it for
     * null first.
     */
    @Autowired
    MetricsStorage ms;
    /**
     * RunEnvironment.isLocal() is evaluated on every call, not once at startup.
     */
    private Impl getImpl() {
        return (RunEnvironment.isLocal() ? localImpl : remoteImpl);
    }

    @Autowired
    public TestApiController(LocalTestApiImpl localImpl, RemoteTestApiImpl remoteImpl, ApiValidationService validationService, AnnotationValidationService annotationValidationService, com.zaldetra.controlm.services.server.cms.ThriftCmsApi cmsApi) {
        this.localImpl  = localImpl;
        this.remoteImpl = remoteImpl;
        this.validationService = validationService;
        this.annotationValidationService = annotationValidationService;
        this.cmsApi = cmsApi;
    }


    @Override
    public ResponseEntity<Void> objectWithArrayOp(@ApiParam(value = "" )  @Valid @RequestBody ObjectWithArray1 objectWithArray1,HttpServletRequest request) throws io.swagger.api.ApiException  {
        request.getHeader("Accept");

        log.info("starting: objectWithArrayOp");
        // Created before the try block so that both the finally block and the response built after
        // it can read the status the Impl set.
        HttpStatusHolder statusHolder = new HttpStatusHolder();
        // Set only in the catch block; the finally block uses it to send an error metric for a
        // request that threw.
        boolean exceptionOccurred = false;
        Void result;
        try {
            // Timing starts only when measuring; the finally block checks isMeasureMetrics again
            // rather than remembering this decision.
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
            }

            // Fallback version, kept when the lookup below is skipped or throws.
            String currentEmVersion = "9.0.18.000";
            // Both comparisons are false for this operation name, so the version lookup and the
            // token step always run here.
            boolean isDoLoginOperation = "objectWithArrayOp".equals("doLogin");
            boolean isUpdatePasswordOperation = "objectWithArrayOp".equals("updateMyPassword");
            // Comparing "" with "true" gives false, so the token extraction below is never
            // skipped.
            boolean isUnsecuredApi = "".equals("true");

            if(!isDoLoginOperation && !isUpdatePasswordOperation) {
                // Any exception from getEmVersion is discarded, so a failed lookup leaves the
                // fallback version in place instead of failing the request.
                try {
                    currentEmVersion = cmsApi.getEmVersion(request);
                } catch (Exception e) {
                }
                if (!isUnsecuredApi) {
                    CommonClient.tryGetTokenFromRequest(request);
                }
            }
            String future = RunEnvironment.isSaaSOrMock() ? "" : "";
            String minEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            String maxEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            // Called for its effect only; nothing it returns is kept, and the current version
            // passed in is the one found above.
            FutureApiEnabler.isApiAllowed(future, minEmVersionSw, "", currentEmVersion, maxEmVersionSw);


            // The same name is given to the validation object and to the annotation lookup, so
            // both see the operation under one key.
            String operutationName = "TestApi.objectWithArrayOp";

            ValidationApiObject apiObject = new ValidationApiObject(operutationName);
            apiObject.addField("objectWithArray1",objectWithArray1);
            // Runs before the annotation lookup and the Impl call; if it throws, neither of them
            // runs and the catch block marks the failure.
            this.validationService.validateAndThrow(apiObject);

            // Uses the version found above and the same apiObject that was just validated.
            Annotation annotation = annotationValidationService.getAnnotation(operutationName, request, apiObject, currentEmVersion);
            result = getImpl().objectWithArrayOp(objectWithArray1,request,statusHolder,annotation);
        } catch (Throwable ex) {
            // Throwable is caught only to raise the flag and is rethrown unchanged, so callers see
            // the original exception.
            exceptionOccurred = true;
            throw ex;
        } finally {
            if (ms != null) {
                if (ms.isMeasureMetrics()) {
                    // An error metric is sent either for a thrown exception or for a normal return
                    // with a 5xx status, e.g. an Impl that sets 503 on the holder.
                    if (exceptionOccurred || statusHolder != null && statusHolder.getStatus().is5xxServerError()) {
                        ms.sendErrorMetric("TestApi", "objectWithArrayOp");
                    }
                    // Timing is printed and then cleared under the same API and operation keys, so
                    // the next call starts from a clean state.
                    ms.printExecutionTime("TestApi", "objectWithArrayOp");
                    ms.clearMetrics("TestApi", "objectWithArrayOp");
                }
            }
            // Placed outside the metrics check so the client is released on every path, including
            // validation failures.
            ThriftSessionPool.getInstance().releaseClient(request);
        }
        log.info("ending: objectWithArrayOp");
        // result is null for Void, so only the holder's status carries information.
        return new ResponseEntity<Void>(result, statusHolder.getStatus());
    }
    
    /**
     * Same sequence as objectWithArrayOp; only the operation name and the single validated field
     * objectArray1 differ.
     */
    @Override
    public ResponseEntity<Void> postObjectArray(@ApiParam(value = "" )  @Valid @RequestBody ObjectArray1 objectArray1,HttpServletRequest request) throws io.swagger.api.ApiException  {
        request.getHeader("Accept");

        log.info("starting: postObjectArray");
        HttpStatusHolder statusHolder = new HttpStatusHolder();
        boolean exceptionOccurred = false;
        Void result;
        try {
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
            }

            String currentEmVersion = "9.0.18.000";
            boolean isDoLoginOperation = "postObjectArray".equals("doLogin");
            boolean isUpdatePasswordOperation = "postObjectArray".equals("updateMyPassword");
            boolean isUnsecuredApi = "".equals("true");

            if(!isDoLoginOperation && !isUpdatePasswordOperation) {
                try {
                    currentEmVersion = cmsApi.getEmVersion(request);
                } catch (Exception e) {
                }
                if (!isUnsecuredApi) {
                    CommonClient.tryGetTokenFromRequest(request);
                }
            }
            String future = RunEnvironment.isSaaSOrMock() ? "" : "";
            String minEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            String maxEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            FutureApiEnabler.isApiAllowed(future, minEmVersionSw, "", currentEmVersion, maxEmVersionSw);


            String operutationName = "TestApi.postObjectArray";

            ValidationApiObject apiObject = new ValidationApiObject(operutationName);
            // The field name given here is the one the validation service sees for this body.
            apiObject.addField("objectArray1",objectArray1);
            this.validationService.validateAndThrow(apiObject);

            Annotation annotation = annotationValidationService.getAnnotation(operutationName, request, apiObject, currentEmVersion);
            // Reached only after validation and annotation lookup both succeed.
            result = getImpl().postObjectArray(objectArray1,request,statusHolder,annotation);
        } catch (Throwable ex) {
            exceptionOccurred = true;
            throw ex;
        } finally {
            if (ms != null) {
                if (ms.isMeasureMetrics()) {
                    if (exceptionOccurred || statusHolder != null && statusHolder.getStatus().is5xxServerError()) {
                        ms.sendErrorMetric("TestApi", "postObjectArray");
                    }
                    ms.printExecutionTime("TestApi", "postObjectArray");
                    ms.clearMetrics("TestApi", "postObjectArray");
                }
            }
            // Runs on both normal and exceptional exit, after the metrics are cleared.
            ThriftSessionPool.getInstance().releaseClient(request);
        }
        log.info("ending: postObjectArray");
        return new ResponseEntity<Void>(result, statusHolder.getStatus());
    }
    
    /**
     * All three path variables are required and arrive already converted by Spring before this
     * method runs.
     */
    @Override
    public ResponseEntity<Void> postPathParameter(@ApiParam(value = "",required=true) @PathVariable("pathString1") String pathString1,@ApiParam(value = "",required=true) @PathVariable("pathInt1") Integer pathInt1,@ApiParam(value = "",required=true) @PathVariable("pathBool1") Boolean pathBool1,HttpServletRequest request) throws io.swagger.api.ApiException  {
        request.getHeader("Accept");

        log.info("starting: postPathParameter");
        HttpStatusHolder statusHolder = new HttpStatusHolder();
        boolean exceptionOccurred = false;
        Void result;
        try {
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
            }

            String currentEmVersion = "9.0.18.000";
            boolean isDoLoginOperation = "postPathParameter".equals("doLogin");
            boolean isUpdatePasswordOperation = "postPathParameter".equals("updateMyPassword");
            boolean isUnsecuredApi = "".equals("true");

            if(!isDoLoginOperation && !isUpdatePasswordOperation) {
                try {
                    currentEmVersion = cmsApi.getEmVersion(request);
                } catch (Exception e) {
                }
                if (!isUnsecuredApi) {
                    CommonClient.tryGetTokenFromRequest(request);
                }
            }
            String future = RunEnvironment.isSaaSOrMock() ? "" : "";
            String minEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            String maxEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            FutureApiEnabler.isApiAllowed(future, minEmVersionSw, "", currentEmVersion, maxEmVersionSw);


            String operutationName = "TestApi.postPathParameter";

            ValidationApiObject apiObject = new ValidationApiObject(operutationName);
            // Each path variable is added separately, so validation can check pathString1,
            // pathInt1 and pathBool1 by name.
            apiObject.addField("pathString1",pathString1);
            apiObject.addField("pathInt1",pathInt1);
            apiObject.addField("pathBool1",pathBool1);
            this.validationService.validateAndThrow(apiObject);

            Annotation annotation = annotationValidationService.getAnnotation(operutationName, request, apiObject, currentEmVersion);
            // The three converted values pass to the Impl in the same order as the path variables.
            result = getImpl().postPathParameter(pathString1,pathInt1,pathBool1,request,statusHolder,annotation);
        } catch (Throwable ex) {
            exceptionOccurred = true;
            throw ex;
        } finally {
            if (ms != null) {
                if (ms.isMeasureMetrics()) {
                    if (exceptionOccurred || statusHolder != null && statusHolder.getStatus().is5xxServerError()) {
                        // Error metrics are keyed by the API name and this operation name.
                        ms.sendErrorMetric("TestApi", "postPathParameter");
                    }
                    ms.printExecutionTime("TestApi", "postPathParameter");
                    ms.clearMetrics("TestApi", "postPathParameter");
                }
            }
            ThriftSessionPool.getInstance().releaseClient(request);
        }
        log.info("ending: postPathParameter");
        return new ResponseEntity<Void>(result, statusHolder.getStatus());
    }
    
    /**
     * Same sequence as the other endpoints, with a single request body validated under the name
     * body1.
     */
    @Override
    public ResponseEntity<Void> postSimpleParameters(@ApiParam(value = "" )  @Valid @RequestBody ObjectSimple1 body1,HttpServletRequest request) throws io.swagger.api.ApiException  {
        request.getHeader("Accept");

        log.info("starting: postSimpleParameters");
        HttpStatusHolder statusHolder = new HttpStatusHolder();
        boolean exceptionOccurred = false;
        Void result;
        try {
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
            }

            String currentEmVersion = "9.0.18.000";
            boolean isDoLoginOperation = "postSimpleParameters".equals("doLogin");
            boolean isUpdatePasswordOperation = "postSimpleParameters".equals("updateMyPassword");
            boolean isUnsecuredApi = "".equals("true");

            if(!isDoLoginOperation && !isUpdatePasswordOperation) {
                try {
                    currentEmVersion = cmsApi.getEmVersion(request);
                } catch (Exception e) {
                }
                if (!isUnsecuredApi) {
                    CommonClient.tryGetTokenFromRequest(request);
                }
            }
            String future = RunEnvironment.isSaaSOrMock() ? "" : "";
            String minEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            String maxEmVersionSw = RunEnvironment.isSaaSOrMock() ? "" : "";
            FutureApiEnabler.isApiAllowed(future, minEmVersionSw, "", currentEmVersion, maxEmVersionSw);


            String operutationName = "TestApi.postSimpleParameters";

            ValidationApiObject apiObject = new ValidationApiObject(operutationName);
            // The field name body1 is the key the validation rules see for the request body.
            apiObject.addField("body1",body1);
            this.validationService.validateAndThrow(apiObject);

            Annotation annotation = annotationValidationService.getAnnotation(operutationName, request, apiObject, currentEmVersion);
            // getImpl is evaluated again here, after validation, for this call.
            result = getImpl().postSimpleParameters(body1,request,statusHolder,annotation);
        } catch (Throwable ex) {
            exceptionOccurred = true;
            throw ex;
        } finally {
            if (ms != null) {
                if (ms.isMeasureMetrics()) {
                    if (exceptionOccurred || statusHolder != null && statusHolder.getStatus().is5xxServerError()) {
                        ms.sendErrorMetric("TestApi", "postSimpleParameters");
                    }
                    ms.printExecutionTime("TestApi", "postSimpleParameters");
                    ms.clearMetrics("TestApi", "postSimpleParameters");
                }
            }
            // Releases the client tied to this request, whether or not metrics were measured.
            ThriftSessionPool.getInstance().releaseClient(request);
        }
        log.info("ending: postSimpleParameters");
        // Status comes from the holder, so an Impl that sets nothing leaves the holder's initial
        // status.
        return new ResponseEntity<Void>(result, statusHolder.getStatus());
    }
    
    
}
