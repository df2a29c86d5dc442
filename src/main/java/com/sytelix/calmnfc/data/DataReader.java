/*
 * Base for tag readers that run on their own thread: run calls the subclass's ReadData once and
 * pushes a non-null result to the parent NfcReader.
 */
package com.sytelix.calmnfc.data;

import com.sytelix.calmnfc.NfcReader;
import com.sytelix.calmnfc.records.NfcRecord;
import com.sytelix.calmnfc.techs.INfcTech;

public abstract class DataReader implements Runnable {
	private INfcTech nfc = null;
	private NfcRecord readData = null;
	private NfcReader parentReader = null;
	/**
	 * Volatile and written after readData, so a thread that sees true also sees the finished
	 * result through GetData.
	 */
	private volatile boolean doneReading = false;

	public DataReader(INfcTech _nfc, NfcReader _parentReader) {
		nfc = _nfc;
		readData = null;
		doneReading = false;
		parentReader = _parentReader;
	}

	public NfcRecord GetData() {
		// as soon as readData is filled, doneReading is set true;
		return (doneReading == false ? null : readData);
	}

	public boolean IsDone() {
		return doneReading;
	}

	public void run() {
		doneReading = false;
		readData = ReadData(nfc);
		doneReading = true;

		if (readData != null) {
			parentReader.PushRecord(readData);
		}
	}
	
	protected abstract NfcRecord ReadData(INfcTech nfc);
}
