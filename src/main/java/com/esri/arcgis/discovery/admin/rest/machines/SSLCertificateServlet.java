/*
 * Serves the admin resource for one SSL certificate on a server machine, chosen by an alias taken
 * from a request attribute. service first lists the certificate's details and stores them with the
 * alias as request attributes. With no further URI tokens it shows those details, either by
 * forwarding to an HTML page or as JSON key/value pairs; otherwise the first token selects CSR
 * generation, export, deletion or CA certificate import. Each operation turns an AdminException
 * into a message for the caller and lets any other exception reach service, which wraps it in a
 * ServletException. Deletion and import accept only POST.
 */
package com.esri.arcgis.discovery.admin.rest.machines;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class SSLCertificateServlet extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1L;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        // No state beyond the base servlet's is set up.
        super.init(config);
        
    }
    
    @SuppressWarnings( "unchecked" )
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try{

            AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
            ServerMachine sm = RequestUtil.getServerMachine(request);
            String alias = (String)request.getAttribute(RequestScopeAttributes.CERT_ALIAS);
            // The listing runs before the token check, so the certificate details attribute is
            // present on every branch, including the operation pages.
            List<String> certInfo = SSLManager.listCertificate(alias, sm);
            request.setAttribute(RequestScopeAttributes.CERT_INFO, certInfo);
            
            request.setAttribute(RequestScopeAttributes.CERT_ALIAS, alias);
            
            List<String> tokens = adminRequest.getURITokens();

            // An empty token list means no operation was named, so the certificate itself is
            // shown.
            if( tokens.size() == 0 ){
                if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                    RequestDispatcher rd = this.getServletContext().getRequestDispatcher(SSLCertificateServlet.strings[4]);
                    rd.forward(request, response);
                }else {
                    JSONObject obj = new JSONObject();
                    if(certInfo != null && certInfo.size()>0){
                        Iterator<String> iter = certInfo.iterator();
                        while(iter.hasNext()){
                            String entry = iter.next();
                            // Text before the separator becomes the key and text after it the
                            // value, both trimmed; when the separator is missing or at position 0,
                            // the whole entry becomes the key with an empty value.
                            int separator = entry.indexOf("");
                            String key = entry;
                            String value = "";
                            if (separator > 0) {
                                key = entry.substring(0, separator);
                                value = entry.substring(separator + 1);
                            }
                            obj.put(key.trim(), (value.length() > 0) ? value.trim() : "");
                        }
                    }
                    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, obj);
                }
                return;
            }
            
            // The verb is matched case-insensitively below; an unknown verb raises a not-found
            // exception.
            String verb = tokens.remove(0);
            

            if( SSLCertificateServlet.strings[3].equalsIgnoreCase(verb) )
                generateCsr(request, response, alias, sm);
            else if( SSLCertificateServlet.strings[1].equalsIgnoreCase(verb) )
                exportCertificate(request, response, alias, sm);
            else if( SSLCertificateServlet.strings[0].equalsIgnoreCase(verb) )
                deleteCertificate(request, response, alias, sm);
            else if( SSLCertificateServlet.strings[2].equalsIgnoreCase(verb) )
                importCaCertificate(request, response, alias, sm);
            else
                AdminMacros.throwResourceNotFoundException(verb);
            
        }catch (Exception e) {
            // Every failure, including the not-found for an unknown verb, leaves service as a
            // ServletException.
            throw new ServletException(e);
        }
    }
    
    /**
     * Stores the CSR as a request attribute before choosing a format so the HTML page can read it;
     * JSON returns it under a single key.
     */
    private void generateCsr(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String alias, ServerMachine sm) throws Exception {

    	
        // Used both as the page to forward to and as the operation name for error messages.
        String path = SSLCertificateServlet.strings[6];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(servletRequest);

        try {

            String csr = SSLManager.generateCSR(alias, sm);
            
            servletRequest.setAttribute(RequestScopeAttributes.CERT_CSR, csr);
            
            if (adminRequest.getResponseFormat() == ResponseFormat.HTML) {
                RequestDispatcher rd = this.getServletContext().getRequestDispatcher(path);
                rd.forward(servletRequest, servletResponse);
            }else {
                JSONObject obj = new JSONObject();
                obj.put(SSLCertificateServlet.strings[5], csr);
                servletRequest.setAttribute(RequestScopeAttributes.JSON_RESPONSE, obj);
            }
        }catch (AdminException e) {
            adminRequest.addMessage(e.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(servletRequest, servletResponse, this.getServletContext(), path))
            return;
        }
    }
    
    
    
    /**
     * Expects a list holding the stream, the content length and the file name at indexes 0, 1 and
     * 2.
     */
    private void exportCertificate(HttpServletRequest servletRequest, HttpServletResponse servletResponse,String alias, ServerMachine sm) throws Exception {
        String path = SSLCertificateServlet.strings[11];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(servletRequest);
        try {
            List<Object> list = SSLManager.exportCertificate(alias, sm);
            // These plain Exceptions are not caught by the AdminException handler below, so a
            // missing certificate reaches service and becomes a ServletException.
            if(list == null || list.size() <3 )
                throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
            
            InputStream is = (InputStream)list.get(0);
            // The length is parsed from its text form; a non-numeric value throws
            // NumberFormatException, which also propagates.
            int contentLength = Integer.valueOf(list.get(1).toString());
            if( is == null || contentLength == 0)
                throw new Exception(AdminRestLogCode.CERTIFICATE_NOT_FOUND.message());
            
            String certFileName = list.get(2).toString();
            // The helper sends the stream to the client as a download under the certificate's file
            // name.
            AdminMacros.handleDownloadFileResponse(servletRequest, servletResponse, adminRequest, certFileName, contentLength, is);
        }catch (AdminException e) {
            adminRequest.addMessage(e.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(servletRequest, servletResponse, this.getServletContext(), path))
            return;
        }
    }
    
    
    private void deleteCertificate(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String alias, ServerMachine sm) throws Exception {
        String paramOperation = SSLCertificateServlet.strings[8];
        AdminRequest adminRequest = RequestUtil.getAdminRequest(servletRequest);
        // The default-certificate guard runs before the POST check and compares
        // case-insensitively, so it rejects any method.
        if( alias.equalsIgnoreCase(SSLCertificateServlet.strings[7]) )
            throw new Exception(AdminRestLogCode.CANNOT_DELETE_DEFAULT_CERT.message());

        if (!AdminMacros.postOnlyOperation(servletRequest,servletResponse,this.getServletContext(),paramOperation, null))
        	return;
        
        
        try {
            SSLManager.removeCertificate(alias, sm);
            // HTML callers are redirected to the grandparent resource; JSON callers get a success
            // response with no body.
            if( adminRequest.getResponseFormat() == ResponseFormat.HTML )
                AdminMacros.redirectToGrandParent(servletRequest, servletResponse);
            else
                AdminMacros.setJSONResponseSuccess(null, servletRequest);
            
        }catch (AdminException e) {
            adminRequest.addMessage(e.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(servletRequest, servletResponse, this.getServletContext(), paramOperation))
            return;
        }
    }
    
    @SuppressWarnings( "unchecked" )
    private void importCaCertificate(HttpServletRequest servletRequest, HttpServletResponse servletResponse,String alias, ServerMachine sm) throws Exception {
        String paramOperation = SSLCertificateServlet.strings[10];
  
        // POST is enforced before the admin request or upload is read.
        if (!AdminMacros.postOnlyOperation(servletRequest,servletResponse,this.getServletContext(),paramOperation, null))
        	return;

        AdminRequest adminRequest = RequestUtil.getAdminRequest(servletRequest);

        try {
            // Only a multipart upload is accepted; any other body raises an AdminException with
            // the root CA message.
            if( adminRequest.isMultipart()){        
                List<FileItem> fiList = adminRequest.getMultipartContent();
                Iterator<FileItem> iter = fiList.iterator();
                InputStream is = null;
                String uploadedFile = null;
                while(iter.hasNext()){
                    FileItem fi = iter.next();
                    // The first item with the expected field name and a non-zero size is used;
                    // later matching items are ignored.
                    if(fi.getFieldName().equalsIgnoreCase(SSLCertificateServlet.strings[9]) && fi.getSize()>0){
                        is = fi.getInputStream();
                        String name = fi.getName();
                        // Only the last path segment of the client-supplied name is kept, for
                        // example "dir/ca.cer" becomes "ca.cer".
                        uploadedFile = new File(name).getName();
                        break;
                    }
                }
                // Still null means no item matched, so the required parameter is reported missing.
                if( uploadedFile == null ){
                    throw new AdminException(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(SSLCertificateServlet.strings[9]));
                }
                // An empty file name skips the space validation; a non-empty one that fails it is
                // rejected.
                if( uploadedFile.length()>0 && !Validator.validateSpace(uploadedFile)){
                    throw new AdminException(AdminRestLogCode.INVALID_CERTIFICATE_FILENAME.message());
                }
                // The upload stream and file name are passed to the manager, which performs the
                // import.
                SSLManager.importCACertificate(alias, sm, is, uploadedFile);
                if( adminRequest.getResponseFormat() == ResponseFormat.HTML )
                    AdminMacros.redirectToGrandParent(servletRequest, servletResponse);
                else
                    AdminMacros.setJSONResponseSuccess(null, servletRequest);
                
            }else {
                throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
            }
            
        }catch (AdminException e) {
            adminRequest.addMessage(e.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(servletRequest, servletResponse, this.getServletContext(), paramOperation))
            return;
        }
    }
    
    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String value) {
        // Same scheme as elsewhere but with its own keys, for example index 6 gives 6 % 5 = 1 and
        // key 41.
        char[] charArray = value.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 69; break;
            case 1: key = 41; break;
            case 2: key = 58; break;
            case 3: key = 15; break;
            default: key = 53; break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray).intern();
    }
    
    private static final String[] strings;
    static {
        // Twelve entries, read at indexes 0 to 11 by service and the operation methods.
        String[] decoded = new String[12];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        strings = decoded;
    }
}
