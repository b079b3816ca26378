/*
 * Once a second, rewrites the record file with one line per task in the shared list, in the
 * seven-field format that DownloadManager reads back. On the same pass it restarts any task that
 * is idle, incomplete, not user-stopped and has fewer than five abnormal stops. It stops after a
 * pass that finds no task downloading or an empty list, or when downloadComplete is set from
 * outside. Each pass holds the list's lock, the same one DownloadManager takes.
 */
package com.sydara.dgwq.downapk;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class RecordCircularlyThread extends Thread{
	private ArrayList<DownloadFileBean> downloadFileList;
	public static final String RECORDING_FILE="/data/data/com.sydara.dgwq/download.temp";
	/**
	 * Set by DownloadManager.startRecord to end an older recorder, or by run itself when there is
	 * nothing left to watch.
	 */
	public boolean downloadComplete=false;
	public static final String DIVISION_PROPERTY=";;;;";
	private Context context;
	public RecordCircularlyThread(Context context,ArrayList<DownloadFileBean> downloadFileList){
		this.downloadFileList=downloadFileList;
		downloadComplete=false;
		this.context = context;
	}
	@Override
	public void run() {
		super.run();
		File temp=new File(RECORDING_FILE);
		int test=0;
		BufferedWriter out = null;
		while (!downloadComplete) {
			test++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// FileWriter without append truncates the file, so each pass replaces the whole
				// record instead of adding to it.
				out = new BufferedWriter(new FileWriter(temp), 8192);
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronized (downloadFileList) {
				int size = downloadFileList.size();
				boolean flag = false;
				for (int iii = 0 ; iii<size;  iii++) {
					StringBuffer stringBuffer=new StringBuffer();
					DownloadFileBean downloadFileBean = downloadFileList.get(iii);
			
						// restart tasks that stopped without the user asking, up to 5 abnormal stops
						if(!downloadFileBean.isDownloading){
							if(!downloadFileBean.isComplete) {
								if(!downloadFileBean.isUserStop) {
									if(downloadFileBean.abnormalStopTimes < 5) {
										new ApkDownloadThread(context,downloadFileBean).start();
									}
								}
							}
						}
					stringBuffer.append( downloadFileBean.url);
					stringBuffer.append(DIVISION_PROPERTY);
					stringBuffer.append(downloadFileBean.fileName);
					stringBuffer.append(DIVISION_PROPERTY);
					stringBuffer.append(downloadFileBean.directoryPath);
					stringBuffer.append(DIVISION_PROPERTY);
					stringBuffer.append(downloadFileBean.fileSize);
					stringBuffer.append(DIVISION_PROPERTY);
					stringBuffer.append(downloadFileBean.downloadSize);
					stringBuffer.append(DIVISION_PROPERTY);
					stringBuffer.append(downloadFileBean.isCanStop);
					stringBuffer.append(DIVISION_PROPERTY);
					stringBuffer.append(downloadFileBean.isComplete);
					try {
						out.write(stringBuffer.toString());
						out.newLine();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (downloadFileBean.isDownloading) {
						flag = true;
					}
				}
				// For example, two tasks that are both idle leave flag false, and the loop ends
				// after this pass's write.
				if ( !flag || size == 0) {
					downloadComplete = true;
				}
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Drops the reference to the shared list once recording has ended.
		downloadFileList = null;
	}
}
