/*
 * Handles admin REST requests on one uploaded item, which `service` reads from a request attribute
 * along with the parsed `AdminRequest`. The first URI token picks the operation: list parts,
 * upload a part, commit, delete, or download the whole item. Any other token leads to a download
 * of a single file inside the item's directory. All item state goes through the `UploadsManager`
 * taken once in `init`. Each operation records failures as messages on the `AdminRequest` and
 * hands them to `AdminMacros` for the error page. JSON results are stored as a request attribute
 * rather than written to the response here.
 */
package com.esri.arcgis.discovery.admin.rest.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.admin.rest.RequestScopeAttributes;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.dataspace.DataspaceUtil;
import com.esri.arcgis.discovery.admin.rest.util.AdminMacros;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class ItemServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared by every request thread once `init` has set it; each operation except `downloadFile`
     * delegates storage work to it.
     */
    private UploadsManager uploadsManager = null;
    
    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			uploadsManager = SiteManager.getInstance().getUploadsManager();
		}
		catch(Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Routes on the first URI token only. Tokens are compared case-insensitively and checked in a
	 * fixed order, so a token that matches no entry falls through to `downloadFile`.
	 */
	protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
		try
		{
		    AdminRequest ar = RequestUtil.getAdminRequest(request);
		    
		    Item	uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
	        List tokens = ar.getURITokens();
	        // No tokens means the request addresses the item itself. HTML forwards to a page, and
	        // every other format returns the item serialized by `Item.toJSON`.
	        if(tokens.size() == 0) {
	        	if(ar.getResponseFormat() == ResponseFormat.HTML) {
	        		javax.servlet.RequestDispatcher rd = getServletContext().getRequestDispatcher(strings[0]);
	    			rd.forward(request, response);
	    			return;
	            } else { // JSON
	            	JSONObject jsonObject = Item.toJSON(uploadedItem);
	            	request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
	            	return;
	            }
	        }
	        // Only this first token selects the operation. `downloadFile` later re-reads the whole
	        // token list as a relative path.
	        String restOfURI = (String)tokens.get(0);
	        // some operations on items
	        // eg list the parts of this item
	        if(restOfURI.equalsIgnoreCase(strings[5])) {
	        	listParts(request, response);
	        	return;
	        }
	        
	        // upload next part
	        if(restOfURI.equalsIgnoreCase(strings[2])) {
	        	uploadPart(request, response);
	        	return;
	        }
	        
	        // commit the item
	        if(restOfURI.equalsIgnoreCase(strings[1])) {
	        	commitItem(request, response);
	        	return;
	        }
	        
	        // delete the item
	        if(restOfURI.equalsIgnoreCase(strings[3])) {
	        	deleteItem(request, response);
	        	return;
	        }
	        
	        // download the item
	        if(restOfURI.equalsIgnoreCase(strings[4])) {
	        	downloadItem(request, response);
	        	return;
	        }
	        
	        // download the item file
	        downloadFile(request, response);
	        return;	        
		}catch(Exception e) {
	        // Any exception an operation lets escape reaches the container wrapped in a
	        // `ServletException`.
	        throw new ServletException(e);
		}
    }

	// lists the part numbers of the uploaded item
    private void listParts(HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String pageToGoToOnError = strings[15];
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        
        try {
    	    Item uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
    	    String itemID = uploadedItem.getItemID();
    	    String[] parts = uploadsManager.listItemParts(itemID);

    	    switch (ar.getResponseFormat()) {
            case JSON:
            case PJSON:
            case JSONP:
        		JSONObject jsonObject = new JSONObject();
        		JSONArray jsonArray = new JSONArray();
        		for(int i = 0 ; i < parts.length ; i++) {
        			jsonArray.put(Integer.parseInt(parts[i]));
        		}
        		jsonObject.put(strings[5], jsonArray);
        		request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
            	break;
            default:
		        // HTML gets the raw string array as an attribute and is forwarded to the same page
		        // this method uses for errors.
		        request.setAttribute(RequestScopeAttributes.PARTS, parts);
		        javax.servlet.RequestDispatcher rd = getServletContext().getRequestDispatcher(pageToGoToOnError);
		        rd.forward(request, response);
            	break;
    	    }
    	    return;
        } catch (Exception ex) {
    	    ar.addMessage(ex.getMessage());
    	    if (AdminMacros.sendMessagesIfNotEmpty(request, response,
    		    getServletContext(), pageToGoToOnError)) {
    		    return;
    	    }
        }
    }

    /**
     * The POST-only check runs before the try block, so a rejected method returns before the item
     * is touched.
     */
    private void commitItem(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pageToGoToOnError = strings[20];
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageToGoToOnError, null)) {
        	return;
        }
        
        try {
        	Item uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
        	
        	// The part list is passed to the manager as given, with no parsing or ordering done
        	// here.
        	String[] parts = RequestUtil.getParameterValuesIgnoreCase(strings[5], request);
        	
        	// Messages already on the request stop the commit before the manager is called.
        	if (ar.hasMessages()) {
        		AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToGoToOnError);
        		return;
        	}
        	uploadsManager.commitItem(uploadedItem.getItemID(), parts, null);
        } catch(Exception ex) {
	        ar.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToGoToOnError)) {
		        return;
		    }
        }
        // Reached after a successful commit. HTML redirects to the parent URI, and other formats
        // get the standard JSON success attribute.
        if(ar.getResponseFormat() == ResponseFormat.HTML) {
        	AdminMacros.redirectToParent(request, response);
        } else { // JSON
        	AdminMacros.setJSONResponseSuccess(null, request);
        }
        return;
    }
    
    /**
     * Requires a POST with multipart content. It scans every multipart item, taking the file
     * stream from one named file field and the part number from one named form field. If a field
     * repeats, the last occurrence wins because the loop simply overwrites.
     */
    private void uploadPart(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pageToGoToOnError = strings[18];
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        
        try {
	    	if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageToGoToOnError, null)) {
	        	return;
	        }
	
		    Item uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
		    
		    String itemID = uploadedItem.getItemID();
		    
		    if(!ar.isMultipart()) {
			    throw new Exception(AdminRestLogCode.MUST_BE_MULITPART.message());
		    }
		    // Parsing the multipart body can add messages to the request; these are sent before
		    // any item is inspected.
		    List multiParts = ar.getMultipartContent();
		    if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToGoToOnError)) {
				return;
		    }
		    
		    String partNo = null;
		    String fileName = null;
		    InputStream fileInStream = null;
		    
		    Iterator i = multiParts.iterator();
		    while(i.hasNext()) {
		        FileItem fileItem = (FileItem)i.next();
		        
		        // if proper upload of file
		    	if (!fileItem.isFormField())	{
		    	    if(fileItem.getFieldName().equalsIgnoreCase(strings[16])) {
		    	        // `File.getName` keeps only the last path component of the client-supplied
		    	        // name, e.g. "uploads/part1.bin" becomes "part1.bin". The name is used
		    	        // only to check that a file field was present.
		    	        fileName = new File(fileItem.getName()).getName();
		    	        fileInStream = fileItem.getInputStream();
		    	    }     
		        }
		        // If a field, parse it.
		    	else if(fileItem.getFieldName().equalsIgnoreCase(strings[17])) {
		    		partNo = fileItem.getString();
		    		// An empty value counts as missing, so it ends in the missing-part-number
		    		// error rather than the number-format one.
		    		if (partNo == null || partNo.equals("")) {
		    			partNo = null;
		    		} else {
		    			try {
		    				// The parse only validates the value. The original string is what gets
		    				// stored, so "07" is passed on as "07", not "7".
		    				Integer.parseInt(partNo);
		    			}catch (NumberFormatException ex) {
		    				throw new Exception(AdminRestLogCode.NOT_A_VALID_NUMBER.params(
		    								strings[17]).message());
		    			}
		    		}
		    	}
		    }
		    
		    if (partNo == null) {
			    throw new Exception(AdminRestLogCode.MISSING_PART_NUMBER.message());
		    }
		
		    if (fileName == null || fileInStream == null) {
			    throw new Exception(AdminRestLogCode.NO_FILE_FOR_UPLOAD_PART.message());
		    }
		    
		    // upload the part
		    uploadsManager.uploadPart(itemID, partNo, fileInStream);
        } catch(Exception ex) {
	        ar.addMessage(ex.getMessage());
            if(AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToGoToOnError)) {
		        return;
		    }
        }
        if(ar.getResponseFormat() == ResponseFormat.HTML) {
        	AdminMacros.redirectToParent(request, response);
        } else { // JSON
        	AdminMacros.setJSONResponseSuccess(null, request);
        }
        return;
    }
    
    /**
     * Serves one file of the item, with the path built by joining all URI tokens with an empty
     * separator. An archive item has the file extracted to a temporary copy first. A plain item
     * has the file read straight from the item directory.
     */
    private void downloadFile(HttpServletRequest request, HttpServletResponse response)  throws Exception {
	    File itemFile = null;
        String pageToGoToOnError = strings[0];
		boolean itemIsAnArchive = false;
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        
        try {
            Item uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);

            String restOfURI = DataspaceUtil.joinStrings(ar.getURITokens(), "");
            
            String itemName = uploadedItem.getItemName();
            String itemDir = uploadedItem.getPathOnServer();
            
            // if the item is an archive, extract the requested file from it
            if(itemName.toLowerCase().lastIndexOf(strings[14]) > 0) {
            	itemFile = new File(itemDir + File.separator + itemName);
			    if (itemFile.exists()) {
				    // When the archive is missing, `itemFile` stays the archive path. The flag is
				    // still set, but the existence check in `finally` then skips the delete.
				    itemFile = UploadUtil.extract7Zip(itemFile.getPath(), itemDir, restOfURI);
			    }
			    itemIsAnArchive = true;
		    } else {
			    itemFile = new File(itemDir + File.separator + restOfURI);
			    // The resolved path must stay inside the item directory. A path such as
			    // "../other/x" resolves outside it and is reported as not found, the same as a
			    // file that does not exist.
			    if (!isWithinDirectory(new File(itemDir + File.separator), itemFile)
			    		|| !itemFile.exists()) {
				    AdminMacros.throwResourceNotFoundException(restOfURI);
			    }
		    }
	
	        long length = 0;
	        String mimeType = null;
	
	        response.setHeader(strings[10], strings[13]);
	        // A type named in a request parameter takes precedence over one guessed from the file
	        // name.
	        mimeType = RequestUtil.getParameterIgnoreCase(strings[11], request);
    
	        String filePath = itemFile.getPath();
	        
	        if (mimeType == null) {
	            mimeType = URLConnection.guessContentTypeFromName(filePath);
	        }
	        
	        // no content type could be guessed: fall back to a fixed one
	        if(mimeType == null && filePath.lastIndexOf(strings[8]) > 0) {
	        	mimeType = strings[7];
	            switch (ar.getResponseFormat()) {
				    case JSON:
				    case PJSON:
				    case JSONP:
		    		    JSONObject jsonObject = new JSONObject(FileUtil.readFileAsString(filePath));
		    		    request.setAttribute(RequestScopeAttributes.JSON_RESPONSE, jsonObject);
					    return;
				    default:
					    break;
	            }
			}
	        
	        if (mimeType != null) {
	            response.setContentType(mimeType);
	        } else {
	            // Without a content type, a header carrying the file's name is added instead.
	            response.addHeader(strings[12], strings[9] + 
	        					itemFile.getName() + "");
	        }
	        
	        InputStream inByteStream = new FileInputStream(itemFile);
	        // The length is taken from the file on disk, which for an archive item is the
	        // extracted copy.
	        length = itemFile.length();
	        response.setHeader("Content-Length", String.valueOf(length));
	        StreamUtil.writeToStream(inByteStream,  response.getOutputStream());
	        
        } catch (Exception ex) {
	        ar.addMessage(ex.getMessage());
		    if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					    getServletContext(), pageToGoToOnError)) {
			    return;
		    }
        } finally {
            // Runs on success and on failure alike, so the extracted copy is removed. The archive
            // itself is never deleted here, because `itemFile` is replaced by the extracted file
            // before this check.
            if (itemIsAnArchive && itemFile != null && itemFile.exists()) {
            	itemFile.delete(); // remove the extracted file
            }
        }
    }
    
    /**
     * Canonical paths resolve "..", "." and symbolic links before comparison, and the base
     * directory itself counts as inside. The separator is appended so that a sibling sharing a
     * prefix is rejected. For example, with base "/data/item", the path "/data/item2/x" does not
     * start with "/data/item/".
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return filePath.startsWith(basePath);
    }
    
    /**
     * This is POST only, and the manager performs the deletion. On success HTML goes to
     * `redirectToGrandParent`, unlike the other operations, which use the parent.
     */
    private void deleteItem(HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String pageToGoToOnError = strings[6];
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        if(!AdminMacros.postOnlyOperation(request, response, getServletContext(), pageToGoToOnError, null)) {
        	return;
        }
        
        try {
        	Item uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
        	String itemID = uploadedItem.getItemID();
			uploadsManager.deleteItem(itemID);
		} catch (Exception ex) {
	        ar.addMessage(ex.getMessage());
		    if (AdminMacros.sendMessagesIfNotEmpty(request, response,
					    getServletContext(), pageToGoToOnError)) {
			    return;
		    }
	    }
        if(ar.getResponseFormat() == ResponseFormat.HTML) {
        	AdminMacros.redirectToGrandParent(request, response);
        } else { // JSON
        	AdminMacros.setJSONResponseSuccess(null, request);
        }
        return;
    }
   
    /**
     * The item is looked up again by ID, and its directory is asked of the manager rather than
     * taken from the attribute's path. Only `AdminException` is caught here; anything else
     * propagates to `service`. If the file does not exist, no body is written and the method falls
     * through to the success response.
     */
    private void downloadItem(HttpServletRequest request,
            HttpServletResponse response)  throws Exception {

        String pageToGoToOnError = strings[19];
        AdminRequest ar = RequestUtil.getAdminRequest(request);
        try {
    	    Item uploadedItem = (Item) request.getAttribute(RequestScopeAttributes.UPLOADED_ITEM);
    	    String itemID = uploadedItem.getItemID(); // item id
    	    Item item = uploadsManager.getItem(itemID);
    	    String itemName = item.getItemName();
    	    String itemDirData = uploadsManager.getItemDirectory(item);
    	    File itemFile = new File(itemDirData + File.separator + itemName);
    	    // This is read before the existence check. For a missing file, `File.length` returns
    	    // 0, but the value is only used when the file exists.
    	    long length = itemFile.length();

    	    if(itemFile.exists()) {
    	    	InputStream inByteStream = new FileInputStream(itemFile);
    	    	response.addHeader(strings[12], strings[9] + 
    	    							itemName + "");
    	    	
    	    	response.setHeader("Content-Length", String.valueOf(length));
    	    	FileUtil.copy(inByteStream, response.getOutputStream());
    	    	return;
    	    }
            
        } catch (AdminException ae) {
    	    ar.addMessage(ae.getMessage());
    	    if (AdminMacros.sendMessagesIfNotEmpty(request, response, getServletContext(), pageToGoToOnError)) {
    		    return;
    	    }
        }
        if(ar.getResponseFormat() == ResponseFormat.HTML) {
        	AdminMacros.redirectToParent(request, response);
        } else { // JSON
        	AdminMacros.setJSONResponseSuccess(null, request);
        }
        return;
    }
    
    /**
     * These table entries are decoded once at class load and referenced by index throughout:
     * operation tokens, error pages, field names and header values.
     */
    private static final String[] strings;

    // decodes the string table with a repeating XOR key
    static {
      String[] encoded = {
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", ""
      };
      int[] key = { 103, 108, 94, 94, 9 };
      String[] tmp = new String[encoded.length];
      // Each character is XORed with `key[j % 5]`, so the key repeats every five characters. Each
      // result is interned.
      for (int i = 0; i < encoded.length; i++) {
        char[] c = encoded[i].toCharArray();
        for (int j = 0; j < c.length; j++) {
          c[j] = (char) (c[j] ^ key[j % 5]);
        }
        tmp[i] = new String(c).intern();
      }
      strings = tmp;
    }

}
