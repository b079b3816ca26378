/*
 * Holds the download task list, fills it from the record file when it is built, and starts one
 * ApkDownloadThread per added task. Callers pause, resume or remove a task by its index in the
 * list. The list is the lock for every change and is handed to RecordCircularlyThread, which
 * rewrites the record file and restarts tasks that stopped on their own. startRecord ends any
 * earlier recorder by setting its downloadComplete flag before starting a new one, so one recorder
 * is meant to be active at a time.
 */
package com.sydara.dgwq.downapk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadManager{
	private Context context;
	 private RecordCircularlyThread periodicityOfRecording;
	 private ArrayList<DownloadFileBean> downloadFileList;
	 public DownloadManager (Context context){
		 this.context=context;
		 Log.d("DownloadManager", "new DownloadManager");
		 downloadFileList=new ArrayList<DownloadFileBean>();
		 initiallizeDownloadFileList();
		 
	 }
	 public void setContext(Context context){
		 
	 }
	 
	 /**
	  * Returns -1 if the index is past the end, 0 if the task is complete, -2 if it cannot be
	  * stopped, 1 once it is paused and 2 once it is resumed; with three tasks, id 3 gives -1.
	  */
	 public int startOrStopDownloadTask(int id){
		 synchronized(downloadFileList){
			 if(id>=downloadFileList.size()){
				 return -1;
			 }else{
				 DownloadFileBean downloadFileBean=downloadFileList.get(id);
				 if(!downloadFileBean.isComplete){
					 if(downloadFileBean.isCanStop){
						 if(!downloadFileBean.isUserStop)
						 {
							 downloadFileBean.isUserStop=true;
							 return 1;
						 }
						 else {
							 downloadFileBean.isUserStop=false;
							 // Resuming starts no download thread itself: a new recorder finds the
							 // task not complete and not user-stopped, and restarts it on its next
							 // pass.
							 startRecord(context);
							 return 2;
						 }
					 }
					 else{
						 return -2;
					 }
				 }else{
					 return 0;
				 }
			 }
		 }
	}
	 /**
	  * Indexes shift after removal, so later ids held by callers now point one place earlier.
	  */
	 public void removeDownloadTask(int id) {
		 synchronized(downloadFileList){
			 DownloadFileBean downloadFileBean =downloadFileList.remove(id);  
			 downloadFileBean.isUserStop = true;
		 }
	 }  
	 
	 public void removeDownloadTaskAddFile(int id) {  
		 synchronized(downloadFileList){
			 DownloadFileBean downloadFileBean =downloadFileList.remove(id);  
			 downloadFileBean.isUserStop = true;
			 String fileName = downloadFileBean.fileName;
			 boolean flag = false;
			 Iterator<DownloadFileBean> tempList = downloadFileList.iterator();
			 for (;tempList.hasNext();) {
				 DownloadFileBean temp = tempList.next();
				 // Tasks are matched by file name alone; the directory is not compared.
				 if (fileName.equals(temp.fileName))
					 flag = true;
			 }
			 // only delete the file if no other task still uses it
			 if (!flag) {
				 // The path is joined by plain concatenation, so directoryPath must end with a
				 // separator to name the same file that the File(parent, child) form below names.
				 File file = new File(downloadFileBean.directoryPath+downloadFileBean.fileName);
				 if (file.exists()) {
					 file.delete();
				 }
			 }
		 }
	 } 

	/**
	 * Returns the live list rather than a copy, so callers that walk or change it should lock on
	 * it as this class does.
	 */
	public ArrayList<DownloadFileBean> getDownloadFiles(){
		return downloadFileList;
	}

	public int getDownloadFileSize(){
		return downloadFileList.size();
	}
	public  void addNewDownloadTask(DownloadFileBean downloadFileBean){
		synchronized(downloadFileList){
			downloadFileList.add(downloadFileBean);
			Log.d("addNewDownloadTask", "addloadFileList.size():--->"+downloadFileList.size());
			new ApkDownloadThread(context,downloadFileBean).start();
		}
	}
	public void startRecord(Context context){
		if(periodicityOfRecording!=null) {
			periodicityOfRecording.downloadComplete=true;
		}
		periodicityOfRecording=new RecordCircularlyThread(context,downloadFileList);
		periodicityOfRecording.start();
	}
	
	public void initiallizeDownloadFileList(){
		// Restoring runs only while the list is empty, so it never adds duplicates to tasks
		// already present.
		if(downloadFileList.size()==0) {
			File tempFile=new File(RecordCircularlyThread.RECORDING_FILE);
			if(tempFile.exists())
			{
				BufferedReader downLoadTemp;
				try {
					downLoadTemp = new BufferedReader(new FileReader(tempFile));
					// each line: url, fileName, directoryPath, fileSize, downloadSize, isCanStop, isComplete
					for(String stringTemp;(stringTemp=downLoadTemp.readLine())!=null&&stringTemp.length()>0;){
						// split takes a regular expression; a line must give exactly seven fields,
						// and any other count stops the whole read.
						String[] tempArray=stringTemp.split(RecordCircularlyThread.DIVISION_PROPERTY);
						if(tempArray.length==7){
							DownloadFileBean downloadFileBeanTemp=new DownloadFileBean();
							downloadFileBeanTemp.url=tempArray[0];
							downloadFileBeanTemp.fileName=tempArray[1];
							downloadFileBeanTemp.directoryPath=tempArray[2];
							downloadFileBeanTemp.fileSize=Integer.parseInt(tempArray[3]);
							downloadFileBeanTemp.downloadSize=Integer.parseInt(tempArray[4]);
							downloadFileBeanTemp.isCanStop=Boolean.parseBoolean(tempArray[5]);
							downloadFileBeanTemp.isComplete=Boolean.parseBoolean(tempArray[6]);
							// Restored tasks count as user-stopped, so the recorder will not
							// restart them until startOrStopDownloadTask resumes them.
							downloadFileBeanTemp.isUserStop=true;
							File file = new File(downloadFileBeanTemp.directoryPath, downloadFileBeanTemp.fileName);
							// A record whose file is no longer on disk is dropped.
							if(file.exists()) {
								downloadFileList.add(downloadFileBeanTemp);
							}
						}else{
							break;
						}
					}
				} catch (FileNotFoundException e) {
				}catch (IOException e) {
				}
			}
		}
	}
}
