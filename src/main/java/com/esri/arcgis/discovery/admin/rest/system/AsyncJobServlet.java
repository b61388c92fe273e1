/*
 * Serves one asynchronous job, whose ID AsyncJobsServlet stores under ASYNC_JOB_ID before
 * forwarding here, either as a status report or, on a matching next URI token, as a cancel
 * operation. With no remaining tokens, HTML requests are forwarded to a view path with any
 * available startup results attached, while other formats get a JSON object. That object is built
 * from the job manager's status, attributes and messages and, for completed jobs, an outcome taken
 * from startup results or job errors. The shared single-step flag from SystemServlet changes both
 * that outcome and the reported status, and any other token is reported as not found.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides access to a single asynchronous job resource
 * and its cancel operation
 */
public class AsyncJobServlet extends HttpServlet {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Looked up once in init; a failure there makes servlet initialization fail with a
	 * ServletException.
	 */
	private SystemManager systemManager=null;

	/**
	 * Filled once by the static block below; the methods read it only by fixed index, as JSON
	 * keys, dispatcher paths, token names and operation names.
	 */
	private static final String[] strings;

	// Decodes the XOR-encoded string table
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			// Each character is XORed with one of five keys picked by its position modulo 5, so
			// the key sequence repeats every five characters.
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 127;
						break;
					case 1:
						key = 45;
						break;
					case 2:
						key = 98;
						break;
					case 3:
						key = 31;
						break;
					default:
						key = 106;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			systemManager = SiteManager.getInstance().getSystemManager();
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}
	
	protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            java.io.IOException {
		
		// Copied into a local so one request sees a single value of the shared static flag
		// throughout.
		boolean singleStep=SystemServlet.singleStepMode;
		
		try{
			AdminRequest restRequest = RequestUtil.getAdminRequest(request);
			String jobID=(String)request.getAttribute(RequestScopeAttributes.ASYNC_JOB_ID);
			
			List uriTokens = restRequest.getURITokens();
			if (uriTokens.size() == 0) {
				AsyncJobsManager aJM=SiteManager.getInstance().getAsyncJobsManager();
				if (restRequest.getResponseFormat() == ResponseFormat.HTML) {
					// Results are attached only when the manager reports them available; otherwise
					// the view is forwarded without this attribute.
					if(aJM.isResultAvailable(jobID)){
						request.setAttribute(RequestScopeAttributes.MAP_OF_STARTUP_RESULTS, (Map)AsyncJobsManager.getAsyncJobResult(jobID));
					}			
					 RequestDispatcher dispatcher = getServletContext()
			                    .getRequestDispatcher(strings[2]);
					 dispatcher.forward(request, response);
				}else{
					JSONObject json=new JSONObject();
					json.put(strings[1],jobID);
					// A null status means the manager does not know this job, and the else branch
					// then returns only the ID with status UNAVAILABLE.
					if(aJM.getJobStatus(jobID)!=null){
						json.put(strings[3],aJM.getJobStatus(jobID));
						Map attributes=aJM.getJobAttributes(jobID);
						json.put(strings[6],attributes.get(strings[6]));
						json.put(strings[8],attributes.get(strings[8]));
						json.put(strings[4],new JSONArray(Arrays.asList(aJM.getJobMessages(jobID))));
						if(aJM.getJobStatus(jobID)==AsyncJobStatus.COMPLETED){
							//Decide success or Failure based on results
							
							// set when the startup result alone decides the outcome
							boolean resultReported=false;
							if(aJM.isResultAvailable(jobID)){									
								Map result=(Map)AsyncJobsManager.getAsyncJobResult(jobID);
								// Only the first value of the result map is examined, so with
								// several startup results the outcome follows whichever the map
								// iterates first. An empty map throws here and surfaces as a
								// ServletException.
								ServiceStartupResult startUpResult=(ServiceStartupResult)result.values().iterator().next();
								// STARTED_WITH_ERRORS yields a warning object, and any other state
								// yields an error object. In single-step mode the warning is
								// replaced by an error as well.
								if(startUpResult.getState(null)==ServiceStartupState.STARTED_WITH_ERRORS){
									
									json.put(strings[7],AdminMacros.createJSONWarningObject(AdminRestLogCode.SERVICE_STARTED_WITH_ERRORS.message(), startUpResult.toJSON()));
									
									if(singleStep)
									{
										json.put(strings[7],AdminMacros.createJSONErrorObject(AdminRestLogCode.SERVICE_FAILED_TO_START.message(), startUpResult.toJSON()));
									}
								}else{
									
									json.put(strings[7],AdminMacros.createJSONErrorObject(AdminRestLogCode.SERVICE_FAILED_TO_START.message(), startUpResult.toJSON()));	
								}
								// Outside single-step mode the startup result settles the outcome.
								// In single-step mode the flag stays false, so the job-error
								// branch below replaces it.
								resultReported=!singleStep;
							}
							if(!resultReported){
								
								String[] errorMesg=aJM.getJobErrors(jobID);
								// Only an array with exactly one entry equal to the empty string
								// counts as no errors. An empty array has length 0 and, like any
								// other content, gives an error object.
								if((errorMesg.length==1 && errorMesg[0].equals(""))){
									json.put(strings[7],AdminMacros.createJSONSuccessObject(null));
									
									if(singleStep)
									{
										json.put(strings[7],AdminMacros.createJSONErrorObject(errorMesg));
									}
								}
								else 
								{
									json.put(strings[7],AdminMacros.createJSONErrorObject(errorMesg));
								}
							}
						}	
						// In single-step mode the status is replaced by UNAVAILABLE under the same
						// key, whatever the job's real status was.
						if(singleStep)
							json.put(strings[3],AsyncJobStatus.UNAVAILABLE);							
					}else{
						json.put(strings[3],AsyncJobStatus.UNAVAILABLE);
					}
					// Nothing is written to the response here; the JSON is only handed on as a
					// request attribute.
					request.setAttribute(RequestScopeAttributes.JSON_RESPONSE,json);
				}
				return;
			}
			
			// Removing the token consumes it from the request's token list.
			String uriToken=(String)uriTokens.remove(0);
			if (uriToken.equalsIgnoreCase(strings[5])){
				cancelJob(request, response);
				return;
			}
			throw new ResourceNotFoundException(AdminRestLogCode.RESOURCE_NOT_FOUND_EXCEPTION.params(uriToken).message());
			
			
		}catch(Exception ex){
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Runs the cancel operation. When postOnlyOperation returns false the request goes no further.
	 * The job is cancelled only while its status is EXECUTING, so finished or unknown jobs still
	 * get the success response. HTML callers are redirected to the parent resource and others get
	 * a JSON success.
	 */
	private void cancelJob(HttpServletRequest request,
            HttpServletResponse response) throws Exception{		
		String postOperation=strings[0];
		AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
		if (AdminMacros.postOnlyOperation(request, response, getServletContext(), postOperation, null) == false)
			return;
		
		AsyncJobsManager aJM=SiteManager.getInstance().getAsyncJobsManager();
		if (aJM.getJobStatus((String)request.getAttribute(RequestScopeAttributes.ASYNC_JOB_ID))==AsyncJobStatus.EXECUTING)
			aJM.cancelJob((String)request.getAttribute(RequestScopeAttributes.ASYNC_JOB_ID));
		if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
			AdminMacros.redirectToParent(request, response);
		} else {
			AdminMacros.setJSONResponseSuccess(null, request);
		}
		
	}
	

	
}
