/*
 * Serves a server machine's SSL certificate resource: it lists the machine's certificate aliases,
 * then routes on the first URI token to generating a certificate, importing a CA certificate,
 * importing an existing certificate, or forwarding to a per-certificate handler. The three
 * operation methods share one pattern: postOnlyOperation first, then problems collected as
 * messages on the AdminRequest and sent with sendMessagesIfNotEmpty, and on success a redirect to
 * the parent for HTML or a JSON success marker otherwise. Parameter names, messages and dispatcher
 * targets all come from the STRINGS table, which the static initializer builds once when the class
 * loads.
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
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class SSLCertificatesServlet extends HttpServlet implements Servlet {
	/**
	 * Indexes are positional: each call site reads a fixed slot, so reordering the encoded array
	 * changes which parameter name, message or dispatcher target a call site uses.
	 */
	static private final String STRINGS[];
	private static final long serialVersionUID = 1L;

  /**
   * super.init stores the config; without it getServletContext, which every dispatch and message
   * call here uses, would have no context to return.
   */
  public void init (ServletConfig config) throws ServletException
  {
    super.init(config);
  }

  @SuppressWarnings("unchecked")
  public void service (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    int skip = ServerMachineServlet.redirectSkip;
    try{
      AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
      ServerMachine machine = RequestUtil.getServerMachine(request);

      // The alias list is stored on the request before any branch, so the HTML view and the
      // per-certificate dispatcher can read it.
      List<String> listOfCertificates = SSLManager.listCertificates(machine);
      request.setAttribute(RequestScopeAttributes.LIST_OF_CERTS, listOfCertificates);

      List<String> tokens = adminRequest.getURITokens();
      request.setAttribute(RequestScopeAttributes.LIST_OF_CERTS, listOfCertificates);

      // With no tokens the request targets the collection itself; HTML forwards to the view in
      // STRINGS[37].
      if (tokens.size() == 0){
        //human console?
        if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
          getServletContext().getRequestDispatcher(STRINGS[37]).forward(request, response);
        } else {
          // Non-HTML responses are not written here: the aliases go into an array under key
          // STRINGS[36], and the object is left in the JSON_RESPONSE request attribute.
          JSONObject result = new JSONObject();
          JSONArray json = new JSONArray();

          Iterator<String> it = listOfCertificates.iterator();
          while (it.hasNext()){
            String certificate = it.next();
            json.put(certificate);
            if (skip != 0)
              break;
          }
          result.put(STRINGS[36], json);
          request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, result);
        }
        return;

      }
      //get to the first token of the request URI
      String certificateOperation = tokens.remove(0);
      // Operation names are matched case-insensitively and checked before aliases, so a
      // certificate whose alias equals an operation name is routed to that operation instead.
      if (certificateOperation.equalsIgnoreCase(STRINGS[34])){
        generateCertificate(request, response,machine);
        return;
      }
      if (certificateOperation.equalsIgnoreCase(STRINGS[33])){
        importCACertificate(request, response, machine);
        return;
      }
      //Certificate Import?
      if (certificateOperation.equalsIgnoreCase(STRINGS[32])){
        importExistingCertificate(request, response, machine);
        return;
      }

      //Request is for a specific certificate 
      Iterator<String> it = listOfCertificates.iterator();
      while (it.hasNext()){
        String certificate = it.next();
        if (certificateOperation.equalsIgnoreCase(certificate)){
          //execute request
          request.setAttribute(RequestScopeAttributes.CERT_ALIAS, certificate);
          getServletContext().getNamedDispatcher(STRINGS[35]).forward(request, response);
          return;
        }
        if (skip != 0)
          break;
      }
      // Reached only when the token matched no operation and no alias.
      AdminMacros.throwResourceNotFoundException(certificateOperation); 
    } catch (Exception e){ 
      throw new ServletException(e);
    }
    if (AdminRequest.debugToggle) {
      skip++;
      ServerMachineServlet.redirectSkip = skip;
    }
  }
  
  
  /**
   * Builds a distinguished name and key settings from request parameters and passes them to
   * SSLManager.generateCertificate; alias (STRINGS[14]) and cn (STRINGS[10]) are read with the
   * required-parameter helper, the rest are optional.
   */
  private void generateCertificate(HttpServletRequest request, HttpServletResponse response, ServerMachine machine) throws Exception
  {
    String operation = STRINGS[22];
    java.util.Map resultJS = null;

    //Get into the AdminRequest object
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);   
    // A false result means the helper has already handled the request, so nothing further is done
    // and the machine is not touched.
    boolean canProceed = AdminMacros.postOnlyOperation(request, response, getServletContext(), operation, resultJS);
    if (!canProceed){
      return; 
    }
    
    try{
      // Callers who are not logged-in admins take the resource-not-found path rather than reaching
      // the certificate code.
      if (!adminRequest.isLoggedInAdmin()) {
        AdminMacros.throwResourceNotFoundException(STRINGS[20]);
      }
      //Get Parameters
      String alias = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[14], request);
      String org = RequestUtil.getParameterIgnoreCase(STRINGS[6], request);
      String ou = RequestUtil.getParameterIgnoreCase(STRINGS[2], request);
      String cn = RequestUtil.getRequiredParameterIgnoreCase(STRINGS[10], request);
      String l = RequestUtil.getParameterIgnoreCase(STRINGS[17], request);      
      String st = RequestUtil.getParameterIgnoreCase(STRINGS[4], request);
      String c = RequestUtil.getParameterIgnoreCase(STRINGS[11], request);
      String issuerAbstractDN;
      
      // Parts are appended in the fixed order cn, org, ou, l, st, c, each only when it is non-null
      // and non-empty; no separator is added here, so each prefix must carry its own. Example: cn
      // "host", org empty, c "US" gives STRINGS[9]+"host"+STRINGS[8]+"US".
      StringBuffer dn = new StringBuffer();
      if (cn != null && cn.length() > 0){
        dn.append(STRINGS[9] + cn);
      }
      if (org != null && org.length() > 0) {
        dn.append(STRINGS[1] + org);
      }
      if (ou != null && ou.length() > 0) {
        dn.append(STRINGS[13] + ou);
      }      
      if (l != null && l.length() > 0) {
        dn.append(STRINGS[7] + l);
      }
      if (st != null && st.length() > 0) {
        dn.append(STRINGS[23] + st);
      }
      if (c != null && c.length() > 0) {
        dn.append(STRINGS[8] + c);
      }
      issuerAbstractDN = dn.toString();
      
      String keyStrength = RequestUtil.getParameterIgnoreCase(STRINGS[12],request);
      String keyAlgorithm = RequestUtil.getParameterIgnoreCase(STRINGS[21],request);
      String keyPassword = RequestUtil.getParameterIgnoreCase(STRINGS[15],request); 
      String validityPeriodStr = RequestUtil.getParameterIgnoreCase(STRINGS[5], request);
      String san = RequestUtil.getParameterIgnoreCase(STRINGS[3], request);
      
      // -1 remains when no strength is given. Any parsed value at or below 1024 becomes 1024:
      // "512" and "0" give 1024, "2048" stays 2048. Text such as "2048x" throws before the
      // assignment, so the value stays -1 and processing continues if no message is sent.
      int keyStrengthNum = -1;
      if (keyStrength != null && keyStrength.length() > 0){
        try {
          keyStrengthNum = Integer.valueOf(keyStrength).intValue();
          if (keyStrengthNum <= 1024)
            keyStrengthNum = 1024;
        } catch (NumberFormatException nfe){
          adminRequest.addMessage(STRINGS[16]);
          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
            //invalid key strength!
            return;
        }
      } 
      // -1 marks an absent period; no range check is done here, so zero or negative values are
      // passed on unchanged.
      int validityPeriod = -1;
      if (validityPeriodStr != null && validityPeriodStr.length() > 0) {
        try {
          validityPeriod = Integer.valueOf(validityPeriodStr).intValue();
        } catch (NumberFormatException nfe){
          adminRequest.addMessage(STRINGS[19]);
          if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
            //invalid validity period!
            return;
        }
      }
      
      // A keyAlgorithm equal to STRINGS[18], or a keyPassword equal to STRINGS[0], ignoring case,
      // is treated as not supplied and passed as null.
      if (keyAlgorithm != null && keyAlgorithm.length() > 0
          && keyAlgorithm.equalsIgnoreCase(STRINGS[18])){
        keyAlgorithm = null;
      }
      if (keyPassword != null && keyPassword.length() > 0 
          && keyPassword.equalsIgnoreCase(STRINGS[0])){
        keyPassword = null;
      }
      
      // The inner catch turns a generation failure into a message; if sendMessagesIfNotEmpty
      // returns false, the success response below still runs.
      try {
        SSLManager.generateCertificate(alias, keyAlgorithm, keyStrengthNum, keyPassword, issuerAbstractDN, validityPeriod, machine, false, san);
      } catch (AdminException ae){
        adminRequest.addMessage(ae.getMessage());
        if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
          return;
      }
      
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(resultJS, request);
      }  
    } catch (AdminException ae){
      adminRequest.addMessage(ae.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
        return;
    }
  }
  
  /**
   * Reads a multipart upload. The form field STRINGS[14] supplies the alias and the file part
   * STRINGS[24] supplies the certificate; a missing alias falls back to STRINGS[25].
   */
  private void importCACertificate(HttpServletRequest request, HttpServletResponse response, ServerMachine machine) throws Exception
  {
    String operation = STRINGS[26];
    java.util.Map resultJS = null;
    InputStream is = null;
    String filename = null;
    String alias = null;
    boolean canProceed = AdminMacros.postOnlyOperation(request, response, getServletContext(), operation, resultJS);
    if (!canProceed){
      return; 
    }
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    try {
      // Non-multipart requests are rejected with the same log code used when no CA certificate can
      // be found.
      if (!adminRequest.isMultipart()){
        throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
      }
      
      List items = adminRequest.getMultipartContent();
      Iterator iterator = items.iterator();
      // The loop stops at the first non-empty file part, so an alias field sent after the file is
      // never read.
      while (iterator.hasNext()) {
        FileItem item = (FileItem) iterator.next();
        if (item.isFormField()) {
          if (item.getFieldName().equalsIgnoreCase(STRINGS[14])){
            alias = item.getString();
          }         
        } else if (item.getFieldName().equalsIgnoreCase(STRINGS[24]) && item.getSize() > 0){
          is = item.getInputStream();
          String fullName = item.getName();
          // Keeps only the last path segment of the client-supplied name, split by the server's
          // path separator; for example "/tmp/certs/root.cer" becomes "root.cer".
          filename = new File(fullName).getName();
          break;  
        }
      }      
      // A zero-size upload is skipped by the size check in the loop, so it is reported here as a
      // missing file.
      if (filename == null)
        throw new AdminException(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(STRINGS[24]));
      // An empty filename skips the validateSpace check.
      if (filename.length() > 0 && !Validator.validateSpace(filename))
        throw new AdminException(AdminRestLogCode.INVALID_CERTIFICATE_FILENAME.message());
      
      if (alias == null || alias.length() == 0){
        alias = STRINGS[25]; 
      }
      
      SSLManager.importCACertificate(alias, machine, is, filename);
      
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(resultJS, request);
      }
    } catch (AdminException ae){
      adminRequest.addMessage(ae.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
        return;
    }
  }
  
  
  /**
   * Unlike the CA import, both an alias (STRINGS[14]) and a password (STRINGS[31]) are required
   * along with the file part STRINGS[27]; the loop likewise stops at the first non-empty file, so
   * fields sent after it are ignored.
   */
  private void importExistingCertificate(HttpServletRequest request, HttpServletResponse response, ServerMachine machine) throws Exception 
  {
    String operation = STRINGS[28];
    java.util.Map resultJS = null;
    InputStream is = null;
    String filename = null;
    String alias = null;
    String password = null;
    boolean canProceed = AdminMacros.postOnlyOperation(request, response, getServletContext(), operation, resultJS);
    if (!canProceed){
      return; 
    }
    
    AdminRequest adminRequest = RequestUtil.getAdminRequest(request);
    try {
      if (!adminRequest.isMultipart()){
        throw new AdminException(AdminRestLogCode.CANNOT_FIND_ROOT_CA.message());
      }
      
      List items = adminRequest.getMultipartContent();
      Iterator iterator = items.iterator();
      while (iterator.hasNext()) {
        FileItem item = (FileItem) iterator.next();
        if (item.isFormField()) {
          if (item.getFieldName().equalsIgnoreCase(STRINGS[14])){
            alias = item.getString();
          }
          if (item.getFieldName().equalsIgnoreCase(STRINGS[31])){
            password = item.getString();
          }
        } else if (item.getFieldName().equalsIgnoreCase(STRINGS[27]) && item.getSize() > 0){
          is = item.getInputStream();
          String fullName = item.getName();
          filename = new File(fullName).getName();
          break;  
        }
      }      
      
      // All missing values are gathered as messages before a single sendMessagesIfNotEmpty call,
      // so the caller sees every problem at once rather than only the first.
      if (alias == null || alias.length() == 0){
        adminRequest.addMessage(STRINGS[29]);
      }
      if (password == null || password.length() == 0){
        adminRequest.addMessage(STRINGS[30]); //password must be spec'd
      }
      if (filename == null){
        adminRequest.addMessage(AdminRestLogCode.MISSING_REQUIRED_PARAMETER.params(STRINGS[27]).message());
      }
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
        return;
      if (filename.length() > 0 && !Validator.validateSpace(filename))
        throw new AdminException(AdminRestLogCode.INVALID_CERTIFICATE_FILENAME.message());
      SSLManager.importExistingCertificate(alias, password, machine, is, filename);
      if (adminRequest.getResponseFormat() == ResponseFormat.HTML){
        AdminMacros.redirectToParent(request, response);
      } else {
        AdminMacros.setJSONResponseSuccess(resultJS, request);
      }
    } catch (AdminException ae){
      adminRequest.addMessage(ae.getMessage());
      if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), operation))
        return;
    }
  }
  
  static {
    // Holds 38 entries, indices 0 to 37, matching the highest slot read (STRINGS[37]); each
    // entry's position must stay aligned with its call sites.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Decodes the entries in order, so decoded[i] always corresponds to encoded[i].
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
  }

  // XORs every character with a repeating five-value key and interns the result
  private static String decode(String value)
  {
    // The key depends only on i % 5, so positions 0, 5 and 10 share one key, as do 1, 6 and 11,
    // and so on. Because XOR reverses itself, running the same routine on a decoded value gives
    // back the encoded one.
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 112;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 125;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 88;
          break;
      }
      // The XOR is computed as an int, so the cast is needed to store the result back as a char.
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
