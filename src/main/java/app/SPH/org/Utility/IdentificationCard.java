/*
 * Checks a 10-character ID by checksum. The upper-cased first character must be A–Z and is
 * replaced by the two digits of its chart entry, and the other nine characters are read as digits.
 * The ID passes when the last digit of the weighted sum, plus the final digit, ends in 0.
 */
package app.SPH.org.Utility;

public class IdentificationCard {		
	// 檢查身分證號碼
	static public boolean verifyTaiwainID(String IDStr) {
		int IDLen=IDStr.length();
		int i,  k=0;
		
		if(IDLen!=10)
			return false;
		else
		{
			IDStr=IDStr.toUpperCase();
			byte[] b = IDStr.getBytes();
			
			
			if(b[0]<65||b[0]>90)
			{
				return false;
			}
			else
			{
				int[] chart={10,11,12,13,14,15,16,17,34,18,19,20,21,22,35,23,24,25,26,27,28,29,32,30,31,33};
				int[] words = new int[11];

				words[0]=chart[b[0]-65]/10;
				words[1]=chart[b[0]-65]%10;
								
				for(i=1;i<10;i++)
					words[i+1] = b[i]-48;
				
				k = words[0];
				for(i=1;i<10;i++)
				{
					k = k + words[i] * (10 - i);
				}
					
				if(((k % 10) + words[10]) % 10 == 0 )
					return true;	
				else 
					return false;				
			}	
			
		}		
	}

}
