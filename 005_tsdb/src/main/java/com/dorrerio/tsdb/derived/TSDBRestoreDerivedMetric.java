/*
 * Saves derived-metric request DTOs as JSON files under NS_WDIR/tsdb/derived_metrics and later
 * replays them to TSDB through TSDBAdapter. persistDerivedMetric writes one file per metric
 * expression. reloadDerivedMetrics reads every file in name order and sends each one marked as a
 * restore. It retries files that fail with a missing subject/measure in five-minute passes,
 * counted per instance. deleteDerivedMetrics removes files by their group and metric name pieces,
 * and main runs one reload.
 */
package com.dorrerio.tsdb.derived;

import com.dorrerio.tsdb.adapter.TSDBAdapter;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.MetricExpression;
import com.dorrerio.tsdb.exception.TSDBException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class TSDBRestoreDerivedMetric 
{
	private static final Logger log = LogManager.getLogger(TSDBRestoreDerivedMetric.class);
	/**
	 * Jackson 1.x mapper, used both to write request DTOs as JSON and to read them back.
	 */
	ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Resolved once at class load from NS_WDIR; if the variable is unset, the concatenation gives
	 * a path starting with "null".
	 */
	static String derivedMetricDirPath = System.getenv().get("NS_WDIR") + "/" + "tsdb/derived_metrics";
    private TSDBAdapter tsdbAdapter = new TSDBAdapter();
    
    /**
     * Counts reload passes on this instance. It is never reset, so it limits retries across all
     * reloads made through the same object.
     */
    private int reloadAttempts = 0; 

	public void persistDerivedMetric(DataContextRequestDTO reqDTO) throws TSDBException {
		try 
		{
			log.info("file path: {} ", derivedMetricDirPath);
			File newDirectory = new File(derivedMetricDirPath);
			// mkdirs returns false both on failure and when the directory already exists, so
			// existence is checked to tell the two apart.
			boolean isCreated = newDirectory.mkdirs();
			if (isCreated) {
				log.info("Successfully created directories, path: {}", newDirectory.getCanonicalPath());
			} else {
				if(!newDirectory.exists()){
					throw new TSDBException(400, 119,
							"TSDB Tomcat general error",
							"Unable to create directory at" +derivedMetricDirPath);
				}
				log.info("Directory path already exist, path: {}", newDirectory.getCanonicalPath());

			}

			String groupName = reqDTO.getDataCtx().getDerivedCtx().getDetails().getgName();
			// One file per metric expression, each holding the whole request, named
			// <yyyyMMddHHmmss>_<group>_<metric>; group cpu and metric avg give <stamp>_cpu_avg.
			// Two writes of the same group and metric within one second reuse the name, and the
			// later one replaces the file.
			for (MetricExpression metricExpression : reqDTO.getDataCtx().getDerivedCtx().getMetricExpression()) {
				mapper.writeValue(
						resolveInDirectory(newDirectory, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + groupName + "_" + metricExpression.getDerivedMName()),
						reqDTO);
			}
		} catch (Exception e) {
			// Every failure, including the TSDBExceptions thrown above for the directory or a bad
			// file name, is rewrapped here as 400/119.
			throw new TSDBException(400, 119,
					"TSDB Tomcat general error",
					"Exception has occured during restoring derived metric data from file"+e.getMessage(), e);
		}
	}
	
	private static File resolveInDirectory(File directory, String fileName) throws IOException, TSDBException {
		// Both paths are made canonical and the target must sit directly in the directory. A name
		// with a separator or ../, such as group "a/b", resolves to another parent and is
		// rejected.
		File base = directory.getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		if (!base.equals(target.getParentFile())) {
			throw new TSDBException(400, 119,
					"TSDB Tomcat general error",
					"Invalid derived metric file name: " + fileName);
		}
		return target;
	}

	void reloadDerivedMetrics() throws TSDBException {
		try {
			System.out.println("file path = " + derivedMetricDirPath);
			File folder = new File(derivedMetricDirPath);
			if(folder != null && folder.exists()) {     
				File[] listOfFiles = folder.listFiles();
				if (listOfFiles != null && listOfFiles.length > 0) {
					// TreeMap orders entries by file name, and names begin with a fixed-width
					// timestamp, so files are replayed from oldest to newest. Subdirectories also
					// enter the map but are skipped later by the isFile check.
					Map<String, File> derivedFileMap = new TreeMap<String, File>();
					for (File file : listOfFiles) {
						derivedFileMap.put(file.getName(), file);
					}
					sendReloadRequestToTSDB(derivedFileMap);
				} else {
					log.info("no file to restore at path {}:", derivedMetricDirPath);
				}
			}
			else {
				log.info("dir not found for reload metric at path {}:", derivedMetricDirPath);
			}
		} catch (Exception e) {
			throw new TSDBException(400, 119,
					"TSDB Tomcat general error",
					"Exception has occured during restoring derived metric data from file"+e.getMessage(), e);
		}
	}
	
	private void sendReloadRequestToTSDB(Map<String, File> derivedFileMap) throws TSDBException  {
		

		Map<String, File> reloadErrorDerivedMap = new TreeMap<String, File>();

		for (Map.Entry<String, File> fileEntry : derivedFileMap.entrySet()) {
			if (fileEntry.getValue().isFile())
			{
				try 
				{
					DataContextRequestDTO reqDTO = mapper.readValue(fileEntry.getValue(), DataContextRequestDTO.class);
					// Marks the request as a restore before it is sent through the adapter.
					reqDTO.setRestoreDerived(true);
					DataResponseDTO dataResDTO = tsdbAdapter.getDataDTO(reqDTO);
					// A null status counts as success. Only the exact text "Subject/Measure does
					// not exist" in either message queues the file for another pass.
					String msg = dataResDTO.getStatus() == null ? "" : dataResDTO.getStatus().getMsg();
					String detailedMsg = dataResDTO.getStatus() == null ? "" : dataResDTO.getStatus().getDetailedMsg();
					if("Subject/Measure does not exist".equals(msg) ||  "Subject/Measure does not exist".equals(detailedMsg)) {
						reloadErrorDerivedMap.put(fileEntry.getValue().getName(), fileEntry.getValue());
					}
				} catch (Exception e) {
					throw new TSDBException(400, 119,
							"TSDB Tomcat general error",
							"Exception has occured in sendReloadRequestToTSDB method"+e.getMessage(), e);
				}
			}
		}
		
		// Passes stop once the counter reaches 10 or nothing failed. That allows at most 10 passes
		// with 9 sleeps of 300000 ms, about 45 minutes, all on the calling thread.
		reloadAttempts++;
		if(reloadAttempts < 10 && reloadErrorDerivedMap.size() > 0)
		{
			log.info(": {} derived metrics still need to reload in attampt {} ", reloadErrorDerivedMap.size(), reloadAttempts);
			try 
			{
				Thread.sleep(300000);
				sendReloadRequestToTSDB(reloadErrorDerivedMap);
			} catch (InterruptedException e) {
				throw new TSDBException(400, 119,
						"TSDB Tomcat general error",
						e.getMessage(), e);
			} 
		}
	}
	
	void deleteDerivedMetrics(String name) throws TSDBException {
		try {
			File folder = new File(derivedMetricDirPath);
			if(folder != null && folder.exists()) {     
				File[] listOfFiles = folder.listFiles();
				if (listOfFiles != null && listOfFiles.length > 0) {
					for (File file : listOfFiles) {
						// Names are split on underscores and pieces 2 and 3 are compared with
						// name, so <stamp>_cpu_avg is deleted for name "cpu_avg". Files with fewer
						// than three pieces are kept.
						String[] arr = file.getName().split("_");
						if (name != null && arr.length > 2 && name.equals(arr[1]+"_"+arr[2])) {
							Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
						}
					}
				} 
				else {
					log.info("no file to delete at path {}:", derivedMetricDirPath);
				}
			}
			else {
				log.info("dir not found to delete metric at path {}:", derivedMetricDirPath);
			}
		} catch (Exception e) {
			throw new TSDBException(400, 119,
					"TSDB Tomcat general error",
					"Exception has occured during delete derived metric data from file"+e.getMessage(), e);
		}
	}
	
	
	/**
	 * Runs one reload against the configured directory and prints the outcome instead of throwing.
	 */
	public static void main(String args[]) {
		try {
			new TSDBRestoreDerivedMetric().reloadDerivedMetrics();
			System.out.println("metric has been reloaded successfully.");
		} catch (Exception e) {
			System.out.println("Exception has occured in reloadDerivedMetrics() method " + e);
			e.printStackTrace();
		}
	}

}
