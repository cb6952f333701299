/*
 * Declares Spring MVC mappings for four POST test operations. Each one also receives the servlet
 * request and answers with no body. Three bind a JSON request body to a test model. The fourth
 * converts three path segments to a string, an integer and a boolean.
 */
package test.swagger.api;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import test.swagger.model.ObjectArray1;
import test.swagger.model.ObjectSimple1;
import test.swagger.model.ObjectWithArray1;

/**
 * The request mappings of the test API operations.
 */
public interface TestApi {

    /**
     * Requires Content-Type application/json; the body binds to ObjectWithArray1.
     */
    @RequestMapping(value = "/test/objectWithArray", consumes = "application/json", method = RequestMethod.POST)
    ResponseEntity<Void> objectWithArrayOp(@RequestBody ObjectWithArray1 objectWithArray1, HttpServletRequest request) throws io.swagger.api.ApiException;

    /**
     * The body must be a bare JSON array of simple objects.
     */
    @RequestMapping(value = "/test/objectArray", consumes = "application/json", method = RequestMethod.POST)
    ResponseEntity<Void> postObjectArray(@RequestBody ObjectArray1 objectArray1, HttpServletRequest request) throws io.swagger.api.ApiException;

    /**
     * Has no consumes, so any content type is accepted. /test/path/abc/5/true binds "abc", 5 and
     * true; a non-numeric pathInt1 fails conversion before the method is called.
     */
    @RequestMapping(value = "/test/path/{pathString1}/{pathInt1}/{pathBool1}", method = RequestMethod.POST)
    ResponseEntity<Void> postPathParameter(@PathVariable("pathString1") String pathString1, @PathVariable("pathInt1") Integer pathInt1, @PathVariable("pathBool1") Boolean pathBool1, HttpServletRequest request) throws io.swagger.api.ApiException;

    /**
     * Takes a single JSON object of simple members.
     */
    @RequestMapping(value = "/test/simpleParameters", consumes = "application/json", method = RequestMethod.POST)
    ResponseEntity<Void> postSimpleParameters(@RequestBody ObjectSimple1 body1, HttpServletRequest request) throws io.swagger.api.ApiException;
}
