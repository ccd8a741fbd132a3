/*
 * Asynchronous writer for one log level: offer appends formatted lines to an in-memory Vector, and
 * a daemon thread drains it in batches to standard output or to the log file, as
 * TACryptConst.LOG_OUTPUT_TYPE selects. Opening a queue rotates any existing file into numbered
 * copies, and writing past maxSize rotates again. Consecutive identical lines still waiting in the
 * queue are collapsed into a repeat count. finalize sets the exit flag, and the thread then writes
 * a closing line and closes the file.
 */
package cn.torbenia.logger;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class NoteQueue implements Runnable {
	private String filename;
	private int maxSize = 0;
	/**
	 * Bytes written to the current file, compared with maxSize after each batch.
	 */
	private int offset = 0;
	private int backNum = 0;
	private Vector<String> q = new Vector<String>(10240);
	private FileOutputStream fos = null;
	private Thread writeThread = null;
	private String writeThreadName = null;
	private boolean ifexit = false;
	private int repeatCount =0;
	
	protected static NoteQueue getInstance(String genre, String fileName, int maxSize, int backNum) {

		NoteQueue nq = new NoteQueue(fileName,maxSize,backNum);
		nq.writeThreadName = genre;
		//启动线程,向文件写入日志
		try {
			// The stream truncates the file, but the constructor has already moved any old file to
			// -1. On FileNotFoundException null is returned.
			nq.fos = new FileOutputStream(nq.filename);
			nq.writeThread=new Thread(nq, genre);
			nq.writeThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(null));
			nq.ifexit = false;
			nq.writeThread.setDaemon(true);
			nq.writeThread.start();
			
		} catch (FileNotFoundException e) {
			
			try {
				nq.finalize();
			} catch (Throwable e1) {
			}
			
			nq = null;
		}
		return nq;
	}
	private NoteQueue(String fileName, int maxSize, int backNum) {
		this.filename = fileName;
		this.maxSize = maxSize;
		this.backNum = backNum;
		offset = 0;
		File f = new File(filename);
		File bF=null;
		// Example with backNum 3: name-3 is deleted, name-2 becomes name-3, name-1 becomes name-2,
		// and name becomes name-1.
		if (f.exists()) {
			bF = new File(filename+"-"+this.backNum);
			if(bF.exists()){
				bF.delete();
			}
			for(int i=this.backNum-1;i>0;i--){
				bF= new File(String.format("%s-%d", filename,i));
				if(bF.exists()){
					bF.renameTo(new File(String.format("%s-%d", filename,i+1)));
				}
			}
			f.renameTo(new File(String.format("%s-%d", filename,1)));
		}
	}

	protected void offer(String o) {
		synchronized(q){
			// Only an identical line still unwritten is counted, so repeats are caught only
			// between drains; the pending count is written just before the next different line.
			if(!q.isEmpty()&&o.equals(q.lastElement())){
				repeatCount++;
			}
			else{
				if(repeatCount>0){
					q.add("Repeted "+repeatCount+"times.\r\n");
					repeatCount=0;
				}
				q.addElement(o);
			}
			repairWriteThread();
		}
		
	}
	private void repairWriteThread() {
		// A writer that died, for instance from an Error, which run does not catch, is replaced on
		// the next offer.
		if(!writeThread.isAlive()){
			//重新启用writeThread
			writeThread =new Thread(this, writeThreadName);
			writeThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(null));
			ifexit = false;
			writeThread.setDaemon(true);
			writeThread.start();
		}
	}
	
	protected void poll() {
		while (!q.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Up to 1000 lines go out per write; the size check follows each batch, so a file can
			// pass maxSize by up to one batch.
			for (int i = 0; i < 1000 && !q.isEmpty(); i++) {
				sb.append(q.remove(0));
			}
			if(TACryptConst.LOG_OUTPUT_TYPE==TACryptConst.LOG_OUTPUT_TO_CONSOLE){
				System.out.println(sb);
			}else{
				byte[] wr = sb.toString().getBytes();
				try {
					fos.write(wr);
					fos.flush();
					offset += wr.length;
				} catch (IOException e) {
				}
				fileBackup();
			}
		}
	}
	
	@Override
	protected void finalize() {
		ifexit = true;
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
	
	private void fileBackup() {
		if (offset >= maxSize) {
			try {
				fos.close();
				File bF = new File(filename+"-"+backNum);
				if(bF.exists()){
					bF.delete();
				}
				File nextBf;
				for(int i=backNum-1;i>0;i--){
					nextBf=new File(String.format("%s-%d", filename,i));
					if(nextBf.exists()){
						File nbF = new File(String.format("%s-%d", filename,i+1));
						nextBf.renameTo(nbF);
					}
				}
				File f = new File(filename);
				f.renameTo(new File(String.format("%s-%d", filename,1)));

				fos = new FileOutputStream(filename);
				offset = 0;
			} catch (IOException e) {
				// 文件流出错,把出错信息写入日志队列
				Throwable basecause = null;

				String msg = e.toString()+"\n";
				basecause=e;
				while(basecause.getCause()!=null){
					basecause = basecause.getCause();
					msg += basecause.toString()+"\n";
				}
				// Rotation errors, with their cause chain, go to standard error: queued into this
				// same log they would start another rotation that fails again.
				System.err.print(msg);
			}
		}
	}
	
	@Override
	public void run() {
		while (!ifexit) {
			try {
				if (q.isEmpty()) {
					// 空闲的时候等待10毫秒再写文件，缓解IO压力
					synchronized (writeThread) {
						writeThread.wait(10, 0);
					}
					continue;
				}
				poll();
			} catch (Exception e) {
			}
		}
		try {
			// Entries still queued at exit are counted in this line but not written.
			String str = String.format("writeThread exiting q.size=<%d>...\n",
					q.size());
			fos.write(str.getBytes());
			fos.flush();
			fos.close();
			q = null;
			fos = null;
		} catch (Exception e) {
			// Exception退出
		}
	}
}
