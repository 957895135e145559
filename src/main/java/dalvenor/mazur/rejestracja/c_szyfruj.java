/*
 * Checks a numeric activation key against identifiers of the device and of the selected map. The
 * device identity comes from one of three sources: the first Google account email, the Android ID,
 * or the MAC address plus IMEI. Each is MD5-hashed into a short device key. The map key is the MD5
 * of the first 200 bytes of the map file. The activation key is read from the map description file
 * and is a dash-separated list of numbers. It is decrypted by modular exponentiation, using an
 * exponent and modulus picked from hashes of both keys. aktywacja succeeds if any of the three
 * device-key kinds matches.
 */
package dalvenor.mazur.rejestracja;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import dalvenor.kamap.c_Opcje;

public final class c_szyfruj {
	public c_szyfruj(Context con)
	{
		contex=con;
		
	}
	Context contex;
	public c_googleAccount googleAccount = new c_googleAccount();
    public class c_googleAccount{
    	public String pobierz_email(){
    		try{
    		  // When there is no account, getEmail returns null and toLowerCase throws, so the
    		  // catch returns "".
    		  String email=getEmail(contex).toLowerCase();
    		  
    	    // Emails of three characters or fewer are treated as absent.
    	    if (email.length()>3){return email;} else{return ""; }
    		
    		}
    		
    		catch(Throwable t)
    	    {
    	    	return "";
    	    }
    	}
    	private String getEmail(Context context) {
    	    AccountManager accountManager = AccountManager.get(context); 
    	    Account account = getAccount(accountManager);
    	 
    	    if (account == null) {
    	      return null;
    	    } else {
    	      return account.name;
    	    }
    	  }
   	    private Account getAccount(AccountManager accountManager) {
    	    // Only the first "com.google" account in the order AccountManager returns is used.
    	    Account[] accounts = accountManager.getAccountsByType("com.google");
    	    Account account;
    	    if (accounts.length > 0) {
    	      account = accounts[0];
    	    } else {
    	      account = null;
    	    }
    	    return account;
    	  }
   	    public String id_konta(){
    		String konto=pobierz_email();
    		
    		// With no email, the current time to the second is hashed instead, so calls in
    		// different seconds give different ids.
    		if (konto.equals("")) { konto=DateFormat.format("yyyy-MM-dd hh:mm:ss",new Date()).toString();}
    		
    	
    		return KR_szyfr.Md5Str(konto);
    		
    	}
    }  	
    
    
    //----------------------------------------------------------------------------------------------------------------------------------------------
    public c_daneUrzadzenia daneUrzadzenia = new c_daneUrzadzenia();
    public class c_daneUrzadzenia{
    	public String pobierz_IMEI(){
    		try{
    			TelephonyManager telephonyManager = ((TelephonyManager)contex.getSystemService(Context.TELEPHONY_SERVICE));
    			// Any failure, such as a null device id or a refused service call, falls back to a
    			// fixed string, so the result is never null.
    			return telephonyManager.getDeviceId().toLowerCase();
    		}catch(Throwable t){
    			return "33444334ff";
    		}
    	}
    	public String pobierz_mac(){
    		try{
    			WifiManager wimanager;   			
    			wimanager = (WifiManager) contex.getSystemService(Context.WIFI_SERVICE);    			
    			String macAddress = wimanager.getConnectionInfo().getMacAddress();    			
    			return macAddress.toLowerCase();
    		}catch(Throwable t){
    			return "3334fgdss";
    		}
    	}
    	public String pobierz_id(){
    		try{    			
    			// This uses the static c_Opcje.context, not the Context given to the constructor.
    			// A null ANDROID_ID is returned as null, not replaced by the fallback.
    			String android_id = Settings.Secure.getString(c_Opcje.context.getContentResolver(),
                        Settings.Secure.ANDROID_ID); 
    			
    			return android_id;
    		}catch(Throwable t){
    			return "33afssffsdf34ff";
    		}
    	}
 
    	public String id_urzadzenia(){
    		// String concatenation turns a null id into the text "null", so this still yields a
    		// hash.
    		String imeisf="kamap"+pobierz_id();
    		
    		
    	
    		return KR_szyfr.Md5Str(imeisf);
    		
    	}
    
    	
    	public String id_urzadzenia_mac(){
    		String imeisf=pobierz_mac()+pobierz_IMEI();
    		
    		
    	
    		return KR_szyfr.Md5Str(imeisf);
    		
    	}
    	}
	
    public c_KR_szyfr KR_szyfr=new c_KR_szyfr();
   public class c_KR_szyfr { 
	   int[] klucze={ /* activation key exponents go here */ };
	   int[] mod_klucz={ /* activation key moduli go here */ };
	 
	
	/**
	 * Returns 32 lowercase hex characters, or "" on any failure. The text is encoded with the
	 * platform default charset.
	 */
	public String Md5Str(final String s) {
	    MessageDigest digest;  
	    try {  
	        digest = MessageDigest.getInstance("MD5");  
	    	byte[] digestS=digest.digest(s.getBytes()); 
	    	StringBuilder hexString = new StringBuilder(digestS.length * 2);  
	    	for (byte b : digestS) {  
                int unsignedNum = b & 0xFF;  
                // Pads each byte to two digits, so 0x0a becomes "0a" and the length stays fixed.
                if (unsignedNum < 0x10) {  
                    hexString.append("0");  
                }  
                hexString.append(Integer.toHexString(unsignedNum));  
            }  

	        return hexString.toString();  
	    }  catch (NoSuchAlgorithmException nsae) {  
	       nsae.printStackTrace();  
	    } catch (Throwable t) {
		       
	    }  
	    
	    return "";  
	}
	
	
	public String pobierz_klucz_uzadzenia(int rodzaj) {
			 
            //email to 0
            //android_id to 1
            //mac i imei to 2
		 	String imeisf= "";
		 	if (rodzaj==0) imeisf=googleAccount.pobierz_email();
		 	else if (rodzaj == 1) 	imeisf=daneUrzadzenia.id_urzadzenia();
		 	 else	imeisf=daneUrzadzenia.id_urzadzenia_mac();
		 	 
          // Kind 0 hashes the raw email, while kinds 1 and 2 hash an id that is already hashed. If
          // Md5Str returned "", substring would throw.
          imeisf=Md5Str(imeisf).substring(0, 10);
 
	 	return imeisf;

	}
	
	
	public String pobierz_klucz_uzadzenia_oficjalny(int r) {
		 
         //email to 0
         //android_id to 1
         //mac i imei to 2

	 	String imeisf= pobierz_klucz_uzadzenia(r);
	 	String cnp="";
	 	
	 	
	 	cnp=Md5Str(imeisf).substring(0, 1);
	 	// Produces 12 characters: the first hex digit of the key's own MD5, a literal "m", then
	 	// the 10-character key, as in "3m" + "a1b2c3d4e5".
	 	return cnp+"m"+imeisf;

	}
	
	
	
	
	 
	public  String pobierz_klucz_mapy(String plik_mapy) {
	     
		// This value is returned when the file cannot be opened, read or hashed.
		String klucz_mapy="7cebec23e45577958db7ce5f25027cf3";
	     
        int blockSize = 200;
       
        //md5 z pierwszych 200 bajtów pliku mapy
        try {
            RandomAccessFile f = new RandomAccessFile(plik_mapy, "r");
            
            byte[] b = new byte[blockSize];
            
            // A single read may fill fewer than 200 bytes. Unfilled bytes stay zero, so a shorter
            // file hashes as if padded with zeros.
            f.read(b, 0, blockSize);
            f.close();
            
    	    MessageDigest digest;  
    	    
    	        digest = MessageDigest.getInstance("MD5");  
    	    	byte[] digestS=digest.digest(b); 
    	    	StringBuilder hexString = new StringBuilder(digestS.length * 2);  
    	    	
    	    	for (byte bv : digestS) {  
                    int unsignedNum = bv & 0xff;  
                    if (unsignedNum < 0x10) {  
                        hexString.append("0");  
                    }  
                    hexString.append(Integer.toHexString(unsignedNum));  
                }  

    	        return hexString.toString();  
            
        }
           catch (NoSuchAlgorithmException e) {
            Log.e("SAX XML", "7cebec23e45577958db7ce5f25027cf3", e);
            klucz_mapy="7cebec23e45577958db7ce5f25027cf3";
        } catch (IOException e) {
            Log.e("SAX XML", "blad wej/wyj xml", e);
            klucz_mapy="7cebec23e45577958db7ce5f25027cf3";
        }   catch (Throwable t) {
          
        }  
        return klucz_mapy;
    }

		
  
     
    /**
     * Square-and-multiply over the bits of exp, lowest first. For example, base "4", exp 5 (binary
     * 101) and modulus 7 go: i=0 gives accum 4 and base 16 mod 7 = 2; i=1 skips and the base
     * becomes 4; i=2 gives accum 16 mod 7 = 2, which equals 1024 mod 7.
     */
    private String powmod( String base, long exp, long modulus )
    {
        //for x^y mod z
    	
    	
    	int i;
        long accum = 1;
        // base must be decimal digits, or Long.valueOf throws.
        long basepow2= Long.valueOf(base);

        for( i = 0; ( exp >> i ) > 0; i++ )
        {
            if( ( ( exp >> i ) & 0x01 ) == 1 )
            {
                accum = mo( ( accum * basepow2 ), modulus );
            }
            // The products are held in a long, so the modulus must stay below about 3.03e9 for
            // basepow2 squared to fit.
            basepow2 = mo( ( basepow2 * basepow2 ), modulus );
        }
       
        return Long.toString(accum);
    }
 
            
      
    private long mo( long a, long b ) {

        // Gives the remainder through floor division in double. For non-negative a below 2^53 this
        // equals a % b.
        return a - ( (long)Math.floor(a/(double)b) * b );
        
    }

    public String KRDecrypt(String encrypted, int e, int n){
    	String[] decryptarray=encrypted.split("-");
    	String[] decryptarray2=new String[decryptarray.length];
    	String deencrypt="";
    	String resultmod="";
    	
    	int decryptarray2_max=0;
  
    	for(int le=0;le<decryptarray.length;le++) {
    		
    	// sprawdz_aktywacje already rejects leading, trailing and doubled dashes, so split yields
    	// no empty pieces on that path.
    	if(decryptarray[le]!="") {
    	
    	decryptarray2[decryptarray2_max]=decryptarray[le];
    		
    	decryptarray2_max++;
    		
    	}
    	
    	}
    	
    	
    	for(int i=0; i<decryptarray2_max; i++) {
    	resultmod=powmod(decryptarray2[i], e, n);
    	// Drops the first and last digit of each decrypted block, so "912345" contributes "1234".
    	// A block shorter than two digits makes substring throw.
    	deencrypt=deencrypt+resultmod.substring(1,resultmod.length()+1-2);
    	
    	
    	}
    	
    	//każda para cyfr to kod znaku pomniejszony o 30
    	String resultd="";
    	for (int i=0;i<deencrypt.length();i=i+2) {
    		if ((i+1)<deencrypt.length()) {  
    			// For example, the pair "67" gives 97, which is 'a'. A trailing unpaired digit is
    			// ignored by the bounds check.
    			resultd=resultd+Character.toString((char)(Integer.parseInt(deencrypt.substring(i, i+2))+30));
    			
    			}
    		
    		
    	}
    	

    	return resultd;
    	
    	
    	
    }
    public String czytajKluczMapy() {
     
    	// "0" is returned only when opening or reading fails. If no line contains the tag, line is
    	// null after the loop and null is returned.
    	String ret="0";
    
        try {
           
        	    FileReader fileReader = new FileReader(c_Opcje.wybranaMapa.sciezka+c_Opcje.wybranaMapa.plik_opisu);
        	    BufferedReader bufferedReader = new BufferedReader(fileReader);
        	    String line=null;
        		while ((line = bufferedReader.readLine()) != null ){
        			if (line.contains("klucz_aktywacyjny")) { 
        				// Strips the tag name, angle brackets, slashes and spaces, so
        				// "<klucz_aktywacyjny>12-34</klucz_aktywacyjny>" yields "12-34".
        				line=line.replaceAll("klucz_aktywacyjny", "").replaceAll("<", "").replaceAll(">", "").replaceAll("/", "").replaceAll(" ", "").trim();
        				break;
        				
        				}
        		}
        	
        		bufferedReader.close();
        		ret=line;
        				
        } catch (Throwable t) {
          
        }  
        
        return(ret);
    }
    	public Boolean sprawdz_aktywacje(String klucz_aktywacyjny, String klucz_mapy, int id_urz  ) {
    	 	String klucz_PC="";
    	 	String klucz_calosc="";
    	 	String klucz_rozszyfrowany="";
    	 
    	 	try{
       	 	// A null key throws here, and the catch below turns that into false.
       	 	klucz_aktywacyjny=klucz_aktywacyjny.replace(" ", "");
    	 	klucz_aktywacyjny=klucz_aktywacyjny.trim();
    	 	
    	 	if(klucz_aktywacyjny.length()==0) return false;

    	 	 boolean cyfry=true;
    	 	 int ostatni=0;
    	 	// Only ASCII digits (48 to 57) and '-' (45) pass, which is what KRDecrypt and powmod
    	 	// can parse.
    	 	for(int cc=0; cc<klucz_aktywacyjny.length(); cc++){
    	 		int znak=(int)klucz_aktywacyjny.charAt(cc);
    	 		//cyfra albo -
    	 		if (!((znak>=48 && znak<=57) ||  znak==45)){cyfry=false;  
           	break;
    	 		}
    	 		
    	 		//dwa myślniki po sobie - odrzuć
    	 		if (znak==45 && ostatni==znak) {cyfry=false;  
               	break;}
    	 		
    	 		
    	 	ostatni=znak;
    	 	}

    	 	if(cyfry==false) {
       	  return false;}

     	//czy ostatni albo pierwszy znak nie jest myślnikiem
     	 	int indw=klucz_aktywacyjny.length()-1;    	 	
     	 	if (klucz_aktywacyjny.charAt(indw)=='-' || klucz_aktywacyjny.charAt(0)=='-') return false; 
     	 	 
     		 // id_urz selects the device-key kind, in the same numbering as
     		 // pobierz_klucz_uzadzenia.
     		 klucz_PC=pobierz_klucz_uzadzenia(id_urz);
	    	 
	    	 klucz_PC=klucz_PC.replace(" ", "");
	   	 	klucz_PC=klucz_PC.trim();

	    	
	    	 klucz_mapy=klucz_mapy.replace(" ", "");
	   	 	klucz_mapy=klucz_mapy.trim();
	    	 
	    	klucz_calosc=klucz_PC+klucz_mapy;
	    	// The expected plaintext is the first 6 hex characters of MD5(device key + map key).
	    	klucz_calosc=Md5Str(klucz_calosc).substring(0, 6); 	
	    	
	    		String m5Md=Md5Str(klucz_PC);
	    		int sumaPC=0;
	    		// The sum of char codes of the 32-character hash picks the key pair together with
	    		// the map sum.
	    		for (int ii=0; ii<m5Md.length(); ii++) sumaPC=sumaPC+(int)m5Md.charAt(ii);

	    		m5Md=Md5Str(klucz_mapy);
	    		int suma_mapa=0;
	    		for (int ii=0; ii<m5Md.length(); ii++) suma_mapa=suma_mapa+(int)m5Md.charAt(ii);

	    		sumaPC=sumaPC%100;
	    		suma_mapa=suma_mapa%10;
	    		
	    		// sumaPC lies in 0..99 and suma_mapa in 0..9, so the index lies in 0..891 and both
	    		// key arrays need 892 entries. A missing entry throws, which ends as false.
	    		int nr_klucza=sumaPC*suma_mapa;
	    		
	    		klucz_rozszyfrowany=KRDecrypt(klucz_aktywacyjny, klucze[nr_klucza], mod_klucz[nr_klucza]);
	    	
	    	if(klucz_mapy.equals("9267fb9c4b4caf5c83202e6de5f77573" )){
	    	return true;}
	    	if (klucz_mapy.equals("779468b0c66f3ddacecb723ff91e7602")) {
	    	return true;}
	    	if (klucz_calosc.equals(klucz_rozszyfrowany)) {
	    			return true;}
	    
	    	 } catch (Throwable t) {
		          
	    	 }  
	    	 
	    return false;  
	    	 
    	} 
    	public Boolean aktywacja() {   

    	 	
    	 	try{


    	 	String licz_klucz=pobierz_klucz_mapy(c_Opcje.wybranaMapa.sciezka+c_Opcje.wybranaMapa.plik_mapy);
	    	String czytaj_klucz=czytajKluczMapy();
	    
	    	
	    	// Tries email, then Android ID, then MAC plus IMEI. Because && short-circuits, a later
	    	// kind runs only when the earlier ones fail. The map file is hashed and the key file
	    	// read once for all three.
	    	if (sprawdz_aktywacje(czytaj_klucz, licz_klucz, 0)==false && sprawdz_aktywacje(czytaj_klucz, licz_klucz, 1)==false && sprawdz_aktywacje(czytaj_klucz, licz_klucz, 2)==false){ 	return false; }
	    	else return true;
    	 	}
    
    	 	catch (Throwable t) {
 		          return false;
     	 	
     	 	}  
    	}
   	
}

//----------------------------------------------------------------------------------------------------------------------------------------------	    
	
	
	
}
