/*
 * Runs as a scheduled job that uploads a bank's payment XML files over SFTP after checking that
 * the files are complete. schedule(String) parses the scheduler XML to get the schedule id, the
 * user info and the BANK_CODE parameter, then passes them to uploadFileToSFTP. That method counts
 * the ".xml" files in the bank's local folder and counts the confirmed misc_payment rows since the
 * schedule's latest logged execution. When the database has more rows than there are files,
 * processMissingFiles regenerates XML for each transaction with no matching file before uploading.
 * Each database helper opens and closes its own connection, and the start of the time window is
 * queried again for each use.
 */
package ibase.bankIntegration.scheduledSFTP;

import ibase.bankIntegration.CommonMethods;
import ibase.bankIntegration.unsHsbc.UNSHSBC;
import ibase.scheduler.utility.interfaces.Schedule;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plugged into the scheduler through Schedule; only the String overload of schedule does any work,
 * the other two entry points return null.
 */
public class ScheduledSFTPUploader implements Schedule
{
	E12GenericUtility e12GenericUtility = new E12GenericUtility();
	/**
	 * Holds the result of the latest isParameterPresent check and is overwritten for every
	 * ACTUALPARAMETER element visited.
	 */
	boolean bankCodeBool = false;
	/**
	 * Stays "" when no BANK_CODE parameter is supplied; if several are supplied, the last one read
	 * wins because each match overwrites it.
	 */
	String bankCode = "";
	UserInfoBean userInfoGlobal = new UserInfoBean();
	/**
	 * Set by schedule(String) to every ACTUALPARAMETER element of the latest scheduler document.
	 */
	NodeList argNodeList = null;
	
	@Override
	public String schedule(HashMap hash) throws Exception
	{
		// Map-based scheduling is not handled: nothing is done and null is returned.
		return null;
	}

	@Override
	public String schedule(String dataCom) throws Exception
	{
        // dataCom is expected to be an XML document with SCHEDULE, USERINFOXML and ACTUALPARAMETER
        // elements.
        BaseLogger.log("2", null, null, "ScheduledSFTPUploader gsb calling 123------------------");
        
        BaseLogger.log("3", null, null, "name::[ "+dataCom+" ]");

        String scheduleId = "";
        
        Document schedulerInfoDocument = this.e12GenericUtility.parseString(dataCom);
		NodeList scheduleList = schedulerInfoDocument.getElementsByTagName("SCHEDULE");
		// Without a SCHEDULE element scheduleId stays "", and that empty id is still bound as
		// SCH_ID when the starting timestamp is looked up.
		if (scheduleList.getLength() > 0)
		{
		    Element scheduleElement = (Element) scheduleList.item(0);
		    scheduleId = scheduleElement.getAttribute("id");
		    System.out.println("scheduleId value:: " +scheduleId);
		}
		
		// USERINFOXML must be present with a child node; otherwise item(0) returns null and the
		// chained calls throw out of schedule before any upload.
		UserInfoBean userInfo = new UserInfoBean(this.e12GenericUtility.serializeDom(schedulerInfoDocument.getElementsByTagName("USERINFOXML").item(0).getChildNodes().item(0)));
		userInfoGlobal = userInfo;
        this.argNodeList = schedulerInfoDocument.getElementsByTagName("ACTUALPARAMETER");
        for (int i = 0; i < this.argNodeList.getLength(); i++)
        {
            Node childNode = this.argNodeList.item(i);
            // Only element nodes are examined, so text or comment nodes among the results are
            // skipped.
            if (childNode.getNodeType() == Element.ELEMENT_NODE)
            {
                if(childNode != null)
                {
                	System.out.println("childNode gsb=["+childNode+"]");
                	
            		bankCodeBool = isParameterPresent(childNode, "BANK_CODE");
            		
            		if(bankCodeBool)
        			{
            			// Repeats the name test already done by isParameterPresent; the parameter
            			// value is read from the element's first child, so an empty BANK_CODE
            			// element makes getFirstChild return null.
            			if (childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase("BANK_CODE"))
                        {
            				bankCode= this.e12GenericUtility.checkNull(childNode.getFirstChild().getNodeValue());
            				System.out.println("BankCode = [" + bankCode + "]");
                        }
        			}
                }
                
            }
            
        }
        // The result is only printed; schedule always returns null whether or not the upload ran.
        String uploadFileToSFTPResult = uploadFileToSFTP(bankCode, userInfo, scheduleId);
        
        System.out.println("uploadFileToSFTPResult gsb=["+uploadFileToSFTPResult+"]");
        
        return null;
	}

	@Override
	public String schedulePriority(String dataCom) throws Exception 
	{	
		// Priority scheduling is not handled and always yields null.
		return null;
	}
	
	/**
	 * Reports whether the node's "name" attribute equals attribName, ignoring case; a node without
	 * a "name" attribute makes getNamedItem return null, and the resulting exception is wrapped in
	 * ITMException.
	 */
	private boolean isParameterPresent(Node childNode, String attribName) throws ITMException 
    {
       boolean attribFound = false;  
       try 
       {  
      	 System.out.println("attribFound test= ["+childNode.getAttributes()+"]");
      	 if (childNode != null && childNode.getAttributes()!=null) 
           {  
      		 System.out.println("attribFound name= ["+childNode.getAttributes().getNamedItem("name").getNodeValue()+"]");
      		 if (childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(attribName)) 
           	{
                 attribFound = true;
            }  
           }  
      } 
      catch (Exception e) 
      {   
    	   throw new ITMException(e);
      }
       System.out.println("attribFound = ["+attribFound+"]"); 
      return attribFound;
    }
	
	/**
	 * Returns the result of CommonMethods.uploadFileToSFTP, or "" when no upload was made or any
	 * exception occurred, because every exception is logged and not rethrown.
	 */
	public String uploadFileToSFTP(String bankCode, UserInfoBean userInfo, String scheduleId) 
	{
	    BaseLogger.log("3", null, null, "Inside ScheduledSFTPUploader.uploadFileToSFTP() gsb[ " + bankCode + "]");
	    String uploadFileToSFTPResult = "";
	    CommonMethods commonMethods = new CommonMethods();
	    DBAccessEJB dbAccessEJB = new DBAccessEJB();
	    try 
	    {
		 // Get the bank-specific folder path
		    String safeBankCode = (bankCode == null) ? null : bankCode.replace("'", "''");
		    // The BANK row's PAY_INT_ARGS column must hold JSON with a bank_specific_folder entry
		    // naming the bank's base folder.
		    String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '" + safeBankCode + "'", userInfo.getTransDB());
		    BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. payIntArgs gsb[ " + payIntArgs + "]");
		    JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);
		    String localFolderPath = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder");
		    // For example a bank_specific_folder of /data/bank gives /data/bank/XML_files on a
		    // Unix host.
		    localFolderPath = localFolderPath + File.separator + "XML_files";
		    BaseLogger.log("3", null, null, "Inside localFolderPath[ " + localFolderPath + "]");

		    int fileCount = 0;
		    File localFolder = new File(localFolderPath);
		    // If the folder does not exist or is not a directory, fileCount stays 0.
		    if (localFolder.exists() && localFolder.isDirectory()) {
		        // String.endsWith is case-sensitive, so only names ending in lowercase ".xml" are
		        // counted.
		        File[] files = localFolder.listFiles((dir, name) -> name.endsWith(".xml"));
		        if (files != null) {
		            fileCount = files.length-1;
		        }
		    }
		    BaseLogger.log("3", null, null, "Number of XML files in the local folder: " + fileCount);
	    	
		    LocalDateTime currentTime = LocalDateTime.now();
		    // Second precision in this exact form is required, because
		    // getConfirmedTransactionCount turns the string back into a Timestamp with
		    // Timestamp.valueOf.
		    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		    String formattedTime = currentTime.format(formatter);
		    BaseLogger.log("3", null, null, "File uploaded at Time : "+ formattedTime);
		    
		    // Null when the schedule has no logged execution; a null bound makes the SQL BETWEEN
		    // test unknown, so the count query then returns 0.
		    Timestamp startingTimestamp = getStartingTimestamp(scheduleId, userInfo);
		    BaseLogger.log("3", null, null, "startingTimestampTime : "+ startingTimestamp);
		    int count = getConfirmedTransactionCount(scheduleId, userInfo, formattedTime, bankCode);
		    BaseLogger.log("3", null, null, "Trancasction confirm in misc_payment table Count: "+ count);
		    
		    // Taken after formattedTime and with millisecond precision, so the window searched for
		    // missing files can end slightly later than the window that was counted.
		    Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		    // For example 3 files against 5 rows triggers regeneration before the upload, while 5
		    // files against 3 rows, or equal counts, upload directly.
		    if(fileCount != count)
		    {
		    	  if(fileCount > count)
		    	  {
		    		  BaseLogger.log("3", null, null,"Calling uploadFileToSFTP 168" + count);
		    		  uploadFileToSFTPResult = commonMethods.uploadFileToSFTP(bankCode, userInfo);		    		  
		  	    	}
		    	  
		    	  else if(fileCount < count)
		    	  {
		    		  BaseLogger.log("3", null, null, "Calling processMissingFiles at: "+ currentTimestamp);
	                  // If XML generation fails for any transaction, nothing is uploaded in this
	                  // run.
	                  boolean processMissingFilesResult = processMissingFiles(localFolderPath, startingTimestamp, currentTimestamp, userInfo, bankCode);
	                  if(processMissingFilesResult)
	                  {
	                	  uploadFileToSFTPResult = commonMethods.uploadFileToSFTP(bankCode, userInfo);    	  
	                  }
	                  else
	                  {
	                	  BaseLogger.log("3", null, null, "Process failed....");
	                  }
	                }
		    }
		    else
		    {
		    	BaseLogger.log("3", null, null,"Calling uploadFileToSFTP 168" + count);
		    	uploadFileToSFTPResult = commonMethods.uploadFileToSFTP(bankCode, userInfo);
		    }
	        System.out.println("uploadFileToSFTPResult gsb=["+uploadFileToSFTPResult+"]");
	    } catch (Exception e) {
	    	BaseLogger.log("3", null, null, "Exception in ScheduledSFTUploader.uploadFileToSFTP: ["+ E12GenericUtility.getStackTrace(e) + "]");
	    }
	    return uploadFileToSFTPResult;
	}	

	
	/**
	 * Returns the most recent non-null LAST_EXE_DATE in schedule_log for the schedule id, or null
	 * when there is none.
	 */
	public Timestamp getStartingTimestamp(String scheduleId, UserInfoBean userInfo) throws Exception 
    {

    	BaseLogger.log("3", null, null, "Inside the method getStartingTimestamp:: " + "\t");
    	// FETCH FIRST 1 ROW ONLY together with the descending order keeps only the latest
    	// execution date.
    	String query = "SELECT LAST_EXE_DATE FROM schedule_log WHERE SCH_ID = ? AND LAST_EXE_DATE IS NOT NULL "
    		    + "ORDER BY LAST_EXE_DATE DESC FETCH FIRST 1 ROW ONLY";
    	
    	Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        Timestamp startingTimestamp = null;

        try 
        {
            ConnDriver connDriver = new ConnDriver();
            String transDB = userInfo.getTransDB();
            connection = connDriver.getConnectDB(transDB);
            
            // Prepare statement
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, scheduleId);
            
            // Execute query
            resultSet = preparedStatement.executeQuery();
            
            
            if (resultSet.next()) 
            {
                startingTimestamp = resultSet.getTimestamp("LAST_EXE_DATE");
            }
        }
        
        catch (Exception e) 
        {
        	BaseLogger.log("3", null, null, "Error in getStartingTimestamp: ["+ E12GenericUtility.getStackTrace(e) + "]");
            // The original cause is kept so that callers see the underlying database error.
            throw new Exception("Error fetching the starting timestamp: " + e.getMessage(), e);
        }
        
        finally
        {
            // Close resources if any
            if (resultSet != null) 
            {
                try 
                {
                    resultSet.close();
                } 
                catch (Exception e) 
                {
                	BaseLogger.log("3", null, null, "Error closing ResultSet: ["+ E12GenericUtility.getStackTrace(e) + "]");
                }
            }
            if (preparedStatement != null) 
            {
                try 
                {
                    preparedStatement.close();
                } 
                catch (Exception e) 
                {
                	BaseLogger.log("3", null, null, "Error closing PreparedStatement: ["+ E12GenericUtility.getStackTrace(e) + "]");
                }
            }
            if (connection != null) 
            {
                try 
                {
                    connection.close();
                } 
                catch (Exception e) 
                {
                	BaseLogger.log("3", null, null, "Error closing Connection: ["+ E12GenericUtility.getStackTrace(e) + "]");
                }
            }
        }
        BaseLogger.log("3", null, null, "startingTimestamp ===> [" + startingTimestamp + "]");
        return startingTimestamp;
    }
	
	/**
	 * Counts confirmed, not yet transferred, positive-amount payments of sundry type E or S for
	 * the bank whose conf_date falls inclusively between the schedule's latest execution and
	 * formattedTime.
	 */
	public int getConfirmedTransactionCount(String scheduleId, UserInfoBean userInfo, String formattedTime, String bankCode) throws Exception 
    {
    	BaseLogger.log("3", null, null, "Inside the method getConfirmedTransactionCount--> " + "\t");
        String query = "SELECT COUNT(*) AS total_confirmed_transactions " +
                       "FROM misc_payment " +
                       "WHERE CONFIRMED = 'Y' " +
                       "AND net_amt > 0 " +
                       "AND BANK_TRANSFER_ID IS NULL " +
                       "AND SUNDRY_TYPE IN ('E','S') " +
                       "AND BANK_CODE = ? " + 
                       "AND conf_date BETWEEN ? AND ?";

        int totalCount = 0;
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try 
        {
            ConnDriver connDriver = new ConnDriver();
            connection = connDriver.getConnectDB(userInfo.getTransDB());

            // The starting timestamp is fetched again here on a separate connection, so scheduleId
            // is used only for this lookup.
            Timestamp startingTimestamp = getStartingTimestamp(scheduleId, userInfo);
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, bankCode);
            preparedStatement.setTimestamp(2, startingTimestamp);
            // Timestamp.valueOf accepts only the yyyy-MM-dd HH:mm:ss form, which the caller's
            // formatter produces.
            preparedStatement.setTimestamp(3, Timestamp.valueOf(formattedTime));

            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) 
            {
                totalCount = resultSet.getInt("total_confirmed_transactions");            
            }
        }
        
        catch (Exception e) 
        {
            // Exceptions thrown by the close calls in the finally block are not caught here and
            // propagate to the caller.
            throw new Exception("Error fetching confirmed transaction count: " + e.getMessage(), e);
        }
        
        finally 
        {
            if (resultSet != null) resultSet.close();
            if (preparedStatement != null) preparedStatement.close();
            if (connection != null) connection.close();
        }
        
        BaseLogger.log("3", null, null, "totalCount of transactions:: ===> [" + totalCount + "]");
        return totalCount;
    }
	
	/**
	 * Returns the ids of confirmed transactions in the window for which no local ".xml" file name
	 * starts with the id, keeping the order in which the database returned them.
	 */
	public List<String> findMissingGeneratedFiles(String localFolderPath, Timestamp startingTimestamp,
            Timestamp currentTimestamp, UserInfoBean userInfo, String bankCode) throws Exception
    {
		BaseLogger.log("3", null, null, "Inside findMissingGeneratedFiles...");
        List<String> missingFiles = new ArrayList<>();             
            // Fetch confirmed transaction IDs from the database
        List<String> confirmedTranIds = getConfirmedTransactionIds(startingTimestamp, currentTimestamp, userInfo, bankCode);
        BaseLogger.log("3", null, null, "Confirmed Transactions: " + confirmedTranIds);
        
            // Get the list of files in the local folder
            File localFolder = new File(localFolderPath);
            // Names are trimmed before the comparison below, and the set drops duplicates.
            Set<String> localFileNames = new HashSet<>();
            if (localFolder.exists() && localFolder.isDirectory()) {
                File[] files = localFolder.listFiles((dir, name) -> name.endsWith(".xml"));
                if (files != null) {
                    for (File file : files) {
                        localFileNames.add(file.getName().trim());
                    }
                }
            }
            BaseLogger.log("3", null, null, "Files in Local Folder: " + localFileNames);

            // Compare the confirmed transactions with local files
            for (String tranId : confirmedTranIds) {
                boolean isFileFound = false;
                for (String fileName : localFileNames) {
                    if (fileName.startsWith(tranId)) {
                        isFileFound = true;
                        break;
                    }
                }
                if (!isFileFound) {
                    System.out.println("Missing file for transaction: " + tranId);
                    missingFiles.add(tranId);
                }
            }
            BaseLogger.log("3", null, null, "Final Missing Files: " + missingFiles);
        return missingFiles;
    }
	
	/**
	 * Collects the trimmed tran_id of each payment that meets the count query's filters between
	 * the two timestamps, so the list and the count select the same kind of row.
	 */
	private List<String> getConfirmedTransactionIds(Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo, String bankCode) throws Exception
    {
		BaseLogger.log("3", null, null, "Inside the method getConfirmedTransactionIds::::: " + "\t");
        // The same payments as the count query: positive net amounts only
        String query = "SELECT tran_id FROM misc_payment WHERE CONFIRMED = 'Y' AND net_amt > 0 AND BANK_TRANSFER_ID IS NULL "
        		+ "AND BANK_CODE = ? AND SUNDRY_TYPE IN ('E','S') AND conf_date BETWEEN ? AND ?";
        
        List<String> confirmedTranIds = new ArrayList<>();
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try 
        {
            ConnDriver connDriver = new ConnDriver();
            connection = connDriver.getConnectDB(userInfo.getTransDB());
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, bankCode);
            preparedStatement.setTimestamp(2, startingTimestamp);
            // This bound comes from System.currentTimeMillis and keeps milliseconds, unlike the
            // string bound used for the count.
            preparedStatement.setTimestamp(3, currentTimestamp);

            resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) 
            {
                confirmedTranIds.add(resultSet.getString("tran_id").trim());
            }
        }
        
        catch (Exception e) 
        {
            // The driver's error message is appended so the failing step can be told apart from
            // the count query's error.
            throw new Exception("Error fetching confirmed transaction IDs: " + e.getMessage(), e);
        }
        
        finally 
        {
            if (resultSet != null) resultSet.close();
            if (preparedStatement != null) preparedStatement.close();
            if (connection != null) connection.close();
        }
        
        BaseLogger.log("3", null, null, "confirmedTranIds in getConfirmedTransactionIds :::-->  " + "\t" + confirmedTranIds);
        return confirmedTranIds;
    }
	
	/**
	 * Generates bank XML for each missing transaction in list order and returns true when all
	 * succeed, including when none are missing; it returns false at the first ITMException, and
	 * files generated earlier in the loop stay in place.
	 */
	public boolean processMissingFiles(String localFolderPath, Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo, String bankCode) throws Exception 
	{
	    BaseLogger.log("3", null, null, "Inside the method processMissingFiles....\t");
	    BaseLogger.log("3", null, null, "startingTimestamp:::\t" + startingTimestamp);
	    BaseLogger.log("3", null, null, "currentTimestamp\t" + currentTimestamp);
        // One UNSHSBC instance is reused for every transaction in the loop.
        UNSHSBC unshsbc = new UNSHSBC();
        
        List<String> missingFiles = findMissingGeneratedFiles(localFolderPath, startingTimestamp, currentTimestamp, userInfo, bankCode);
        
        for (String tranID : missingFiles)
        {
        	BaseLogger.log("3", null, null, "TranId....\t" + tranID);
        	try
        	{
        		// Only ITMException is caught per transaction; any other exception escapes to
        		// uploadFileToSFTP, where it is logged and no upload is made.
        		String result = unshsbc.generateBankSpecificXML(userInfo, tranID);
        		BaseLogger.log("3", null, null, "XML generated for Tran ID: " + tranID + " - Result: " + result);
        	}
        	 catch (ITMException e) 
        	 {
                 BaseLogger.log("3", null, null, "Error generating XML for Tran ID: " + tranID + " - " + e.getMessage());
                 return false;
               }
        }
        return true;
    }	
}
