import java.lang.reflect.Field;
import java.util.Arrays;

import net.sf.yad2xx.Device;
import net.sf.yad2xx.FTDIException;
import net.sf.yad2xx.FTDIInterface;

/*
 * Obal nad yad2xx Device. Verejne metody vraci stav "OK" nebo "ERROR"
 * (pripadne pole [stav, hodnota, ...]) a pri chybe se pokusi o reconnect.
 */
public class d2xx_MFjava {

    public static void addLibraryPath(char[] pathToAddChars) throws Exception{
    	
    	String pathToAdd = new String(pathToAddChars);
    	
        // This relies on the private usr_paths field of ClassLoader. Only that array is replaced;
        // the java.library.path system property keeps its old value.
        final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
        usrPathsField.setAccessible(true);

        //if we add the same path twice, it'll appear twice in java.library.path
        final String[] paths = (String[])usrPathsField.get(null);

        //check to see if the path is already present
        for(String path : paths) {
            // Paths are compared as plain strings, so the same directory written with a trailing
            // separator or different case is added again.
            if(path.equals(pathToAdd)) {
                return;
            }
        }

        //add the new path
        final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
        newPaths[newPaths.length-1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }
	
	// promenne v celem objektu
	// devOn = true, stim se vypisuje, false a nic ...
    private boolean devOn = true;						
	private Device[] devices;							// vsechny devices
	private Device dev;									// nase pripojene device
	String name;										// jmeno nasho pripojenyho ftdi
	/**
	 * Guards the single retry: the first failing call moves it from 0 to 1 and recurses, so a
	 * nested failure sees 1 and does not recurse again. Every failure path sets it back to 0, so
	 * each public call gets at most one retry after a reconnect.
	 */
	private int retries = 0;							// opakovani po reconnectu, jen jedno na volani
	
	// konstruktor
	public d2xx_MFjava(char[] name) throws Exception{
		this.name = new String(name);
		// devOn is true at this point, so this line prints even if setDevOn(false) is called right
		// after construction.
		if (devOn) 	System.out.println("[JAVA]Chci FTDI: "+this.name);
	}
	
	// Vypina a zapina zobrazovani na obrazovku
	public void setDevOn(boolean val) {
		devOn = val;
	}
	
	// VNITRNI METODY   
	/*
	 * Reconnect FTDI: zavre aktualni zariadenie a znova ho otvori.
	 * Vraci true, ak je FTDI po reconnecte pripojene.
	 *  
	 */
	public boolean reconnectFTDI() {
		
		boolean pripojeno = false;
		try {
			// A failure to close is ignored. The old handle is dropped either way.
			if (dev!=null) dev.close();
		} catch (FTDIException e) {}
		// dev is cleared before openDevice so that a non-null dev afterwards can only come from a
		// successful open. The status string returned by openDevice is not used here.
		dev = null;
		
        try {
            //Pokus o nove otevreni FTDI... 			try to open... 
			openDevice();
        } catch (FTDIException e) {
        }
        if (dev != null) pripojeno = true;
		return pripojeno;
	}
	
	// PUBLIC METODY *********************************************************************************************************************************************************************************************
	/*
	 * 	Nazov							- popis -
	 * 	openDevice METODA				1 - Open, 2 - Regeive OK/ERROR 
	 * 
	 * 		- for LOOP pre postupnu kontrolu FTDI zariadeni
	 * 		- Device dev - je nase objede nad ktorym vykonavame akcie
	 * 		- String name - je naseho FTDI zariadenia (nastavuje sa v konstruktori)
	 * 							* Vystup je typu String ERROR/OK
	 */
	public String openDevice() throws FTDIException {
		String status = "";
		Device[] devicesf;
		try {
			devicesf = FTDIInterface.getDevices();	
		}catch (Exception e) {
			if (devOn) System.out.println("[JAVA]Error: \n"+e); 
			devicesf = new Device[0];
			status = "ERROR";
		}
	        
		if(devicesf.length==0){
			if (devOn) System.out.println("[JAVA]Zadne FTDI nenalezeno.");
			status = "ERROR";
		} 
	    
		// Every listed device is closed before its description is compared. If several devices
		// share the description, the last match decides: a later match that fails to open sets dev
		// back to null, even if an earlier one opened.
		for (Device device : devicesf) {
		
			try{
				device.close();	
			} catch (Exception e) {
				if (devOn) System.out.println(e);
			}     
			if (devOn) System.out.println("[JAVA]Nalezeno FTDI: ["+device.getDescription()+"].");
			// The comparison is exact and case-sensitive against the name given to the
			// constructor.
			if(device.getDescription().equals(name)) {
	    		if (devOn) System.out.println("[JAVA]FTDI ["+device.getDescription()+"] pripojeno.");
	    		dev = device;
	    		try{
	    			dev.open();
	    			if (devOn) System.out.println("[JAVA]FTDI ["+device.getDescription()+"] otevreno.");
	    			status = "OK";
	    		} catch (Exception e) {
	    			if (devOn) System.out.println("[JAVA]FTDI NEOTEVRENO.\n"+e);
	    			status = "ERROR";
	    			dev = null;
	    		}
	    	}
	    }
	    
		if (dev==null) {
			if (devOn) System.out.println("[JAVA]FTDI ["+name+"] se nenaslo..");
			status = "ERROR";
		}
		return status;
	}
	
	
	/* 
	 * 		- vystup je String OK/ERROR metody
	 */
	public String closeDevice() {
		
		String status;
		
        try {
        	// dev is not cleared after closing. Later calls still see a non-null dev, fail on the
        	// closed handle and then reopen it through reconnectFTDI. A null dev throws
        	// NullPointerException here, which gives "ERROR".
        	dev.close();
        	if (devOn) System.out.println("[JAVA]FTDI ["+dev.getDescription()+"] closed.");
        	status = "OK";
        } catch (Exception e) {
        	status = "ERROR";
        	if (devOn) System.out.println("[JAVA]Error FTDI NOT CLOSED.");
        }
        return status;
	}
	
	/* [in] baudRate - velicina baud rate, typ (int)
	 * [out] String OK/ERROR
	 */
	public String setBaudrate(int value) {
		
		String status;
		
		try { 											
	        	
			// There is no null check here. A null dev throws NullPointerException, which the catch
			// below also takes, so a missing device leads to a reconnect like any other failure.
			dev.setBaudRate(value);
			status = "OK";
	        if (devOn) System.out.println("[JAVA]Baud rate ["+dev.getDescription()+"] nastaveno na: ["+value+"].");
			
		} catch (Exception e) {
			status = "ERROR";
			if (devOn) System.out.println("[JAVA]Baud rate NENASTAVENO.");
			boolean rec = reconnectFTDI();
			if (rec && retries++ == 0)
				status = setBaudrate(value);
			retries = 0;
		}
		
		return status;
	}
	
	/*
	 * Nastaveni datovych charakteristik (pocet bitu, stop bity, parita)
	 */
	public String setDataChar(byte nBits,byte StopBits,byte Parity) {
		
		String status;
		
		try {
			// Only FTDIException is caught in these setters. Other runtime exceptions reach the
			// caller without a reconnect.
			if (dev != null) {
            dev.setDataCharacteristics(nBits, StopBits, Parity);
            status = "OK";
	        if (devOn) System.out.println("[JAVA]Data characteristics nastaveno na: ["+nBits+", "+StopBits+", "+Parity+"].");        
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = setDataChar(nBits,StopBits,Parity);
				 retries = 0;
			}
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa nastavit DataCharacteristics..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = setDataChar(nBits,StopBits,Parity);
			 retries = 0;
		}
		
		return status;
	}
	
	/**
	* Sets the timeouts for reading/writing.
	* 
	*
	*/
	public String setTimeouts(int readtime,int writetime) {
			
		String status;
		
		try {
			if (dev != null) {
	        dev.setTimeouts(readtime, writetime);
	        if (devOn) System.out.println("[JAVA]Read/Write timeouts nastaveno na: ["+readtime+", "+writetime+"].");
	        status = "OK";
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = setTimeouts(readtime,writetime);
				 retries = 0;
			}
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa nastavit Timeouts..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = setTimeouts(readtime,writetime);
			 retries = 0;
		}
		return status;
	}
	
	/*
	 * Nastavuje DTR 
	 */
	public String setDRC(boolean dtr) {
		String status;
		
		try {
			if (dev != null) {
	        dev.setDtr(dtr); 
	        if (devOn) System.out.println("[JAVA]DTR nastaveno na: ["+dtr+"]");
	        status = "OK";
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = setDRC(dtr);
				 retries = 0;
			}
			
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa nastavit DRC..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = setDRC(dtr);
			 retries = 0;
		}
		return status;
	}
	
	/*
	 * Nastavuje RTS
	 */
	public String setRts(boolean RTS) {
		String status;
		
		try {
			if (dev != null) {
	        dev.setRts(RTS); 
	        if (devOn) System.out.println("[JAVA]RTS nastaveno na: ["+RTS+"]");
	        status = "OK";
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = setRts(RTS);
				 retries = 0;
			}
			
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa nastavit DRC..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = setRts(RTS);
			 retries = 0;
		}
		return status;
	}
	
	/**
	* Sets flow control for this device.
	* 
	* xon and xoff indicate which characters are to be used for
	* XON/XOFF flow control.
	* 
	*
	*/
	public String setFlowControl(short flowControl,char xOn,char xOff) {
		String status;
		
		try {
			if (dev != null) {
	        dev.setFlowControl(flowControl, xOn, xOff);
	        if (devOn) System.out.println("[JAVA]Flow Control "+flowControl+" nastvaeny xOn;xOff : ["+xOn+", "+xOff+"].");
	        status = "OK";
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = setFlowControl(flowControl, xOn, xOff);
				 retries = 0;
			}
			
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa nastavit Flow Control..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = setFlowControl(flowControl, xOn, xOff);
			 retries = 0;
		}
		return status;
	}

	/**
	* Sets the latency timer of this device (milliseconds).
	* 
	*
	*/
	public String setLatencyTimer(byte latency) {
		String status;
		
		try {
			if (dev != null) { 
				dev.setLatencyTimer(latency);
				if (devOn) System.out.println("[JAVA]Latency timer nastaveno na: ["+latency+"].");
				status = "OK";
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = setLatencyTimer(latency);
				 retries = 0;
			}
			
	        
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa nastavit Latency Timer..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = setLatencyTimer(latency);
			 retries = 0;
		}
		return status;
	}
	
	/**
	 * 	Clear receive and transmit buffers.
	 */
	public String purge() {
		String status;
		
		try {
			if (dev != null) {
				dev.purge(3);  
	        		if (devOn) System.out.println("[JAVA] Rx a TX buffry vycisteny.");
	        		status = "OK";
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				status = "ERROR";
				 boolean rec = reconnectFTDI();
				 if (rec && retries++ == 0)
					 status = purge();
				 retries = 0;
			}
			
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa Purge..");
            status = "ERROR";
			 boolean rec = reconnectFTDI();
			 if (rec && retries++ == 0)
				 status = purge();
			 retries = 0;
		}
		return status;
	}
	/*
	 *  This method returns the number of bytes in the receive buffer.
	 *  
	 *  [in] void
	 *  [out] int - number of bytes in in the receive buffer.
	 */
	
	public int getQueueStatus() {
		int status = 0;
		
		try {
			if (dev != null) {
				status = dev.getQueueStatus();  
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				 boolean rec = reconnectFTDI();
				 // This path has no retries guard and tries the device once after a reconnect. On
				 // any failure the method returns 0, the same value as an empty receive buffer;
				 // getStatus returns a separate status.
				 if (rec)
					 status = dev.getQueueStatus();
			}
			
		} catch (FTDIException e) {
			if (devOn) System.out.println("[JAVA]Nepodarilo sa getQueueStatus.. vracam "+status);
			reconnectFTDI();
		}
		
		return status;
	}
						
    /*
     * WRITE METODA
     * 
     * 		- vystup je vzdy "OK"/"ERROR" a pocet zapsanych bytov
     * 
     */
    public Object write(byte[] zprava) {
    	// The declared type is Object, but callers and the recursive calls cast the result to
    	// Object[], so it must stay an array of [status, count].
    	Object[] arr = new Object[2];
        try{
            if (dev!=null) {
                int bytesWritten = dev.write(zprava);
                arr[0] = "OK";
                arr[1] = bytesWritten;
            } else {
            	if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
                arr[0] = "ERROR";
                arr[1] = 0;
                boolean rec = reconnectFTDI();
                if (rec && retries++ == 0)
                	arr = (Object[]) write(zprava);
                retries = 0;
            }
        } catch (FTDIException e){
            if (devOn) System.out.println("[JAVA]Nepodarilo sa write..");
            arr[0] = "ERROR";
            arr[1] = 0;
            boolean rec = reconnectFTDI();
			if (rec && retries++ == 0)
				arr = (Object[]) write(zprava);
			retries = 0;
        }
        return arr;
    }
    
    
	/**
	* Read.
	* 
	* @param bytes pocet bytov na nacitanie.
	* @return pole ["OK"/"ERROR", pocet nacitanych bytov, data].
	*/
	public Object read(int bytes) {
		// A negative byte count throws NegativeArraySizeException here, outside the try. The
		// returned buffer always has the requested length; only the first arr[1] bytes hold read
		// data.
		byte[] buffer = new byte[bytes];					// vytvaram si pole zadane velicsky
		
		Object[] arr = new Object[3];						// vytvaram si pole ciste pro vraceny parametr

		try {
			if (dev!=null) {
				int readed = dev.read(buffer);
				arr[0] = "OK";
				arr[1] = readed;
				arr[2] = buffer;
			} else {
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				arr[0] = "ERROR";
				arr[1] = 0;
				arr[2] = null;
				boolean rec = reconnectFTDI();
				if (rec && retries++ == 0)
					arr = (Object[]) read(bytes);
				retries = 0;
			}
		} catch (FTDIException e){
			if (devOn) System.out.println("[JAVA]Nepodarilo sa read..");
			arr[0] = "ERROR";
			arr[1] = 0;
			arr[2] = null;
			boolean rec = reconnectFTDI();
			if (rec && retries++ == 0)
				arr = (Object[]) read(bytes);
			retries = 0;
		}
		return arr;
	}
		
	// Vraci pole ["OK"/"ERROR", pocet bytov v prijimacom bufferi]
	public Object getStatus() {
		Object[] arr = new Object[2];
		
		try {
			if (dev != null) {
				int i = dev.getQueueStatus();
				arr[0] = "OK";
				arr[1] = i;
			} else {
				arr[0] = "ERROR";
				arr[1] = 0;
				if (devOn) System.out.println("[JAVA]FTDI neni pripojeno");
				boolean rec = reconnectFTDI();
				if (rec && retries++ == 0)
					arr = (Object[]) getStatus();
				retries = 0;
			}
		} catch (FTDIException e) {
			arr[0] = "ERROR";
			arr[1] = 0;
			boolean rec = reconnectFTDI();
			if (rec && retries++ == 0)
				arr = (Object[]) getStatus();
			retries = 0;
			if (devOn) System.out.println(e);
		}
		return arr;
	}
	
	
    /*
     * Pri destruct Objektu sa zavola destruktor celeho objektu, ktory zatvori zariadenie
     * 
     */
	@Override
	protected void finalize() throws Throwable {
		try {
			// If dev is null, the NullPointerException is caught and only the second message is
			// printed.
			if (devOn) System.out.println("[JAVA]GC: "+"Clearing and closing old ["+dev.getDescription()+"].");
			dev.close();
		} catch (Exception e) {
			if (devOn) System.out.println("[JAVA]Garbage collecting");
	 	}
	}

	
	
	
	
}
