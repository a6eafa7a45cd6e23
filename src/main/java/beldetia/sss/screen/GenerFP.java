/*
 * Command-line tool that reads molecules from standard input, computes a hashed fingerprint for
 * each and writes it to standard output in the chosen format, or, with -stat, gathers bit-density
 * statistics and prints a report after the last molecule. main first parses options into local
 * settings. Then, for every molecule, it gives ScreenMol the molecule and its ring data, asks for
 * the fingerprint bytes and passes them to one output branch. The two static tables turn a signed
 * byte into its bit text or its bit count, indexed by the byte value plus 128.
 */
package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.version.VersionInfo;

import java.io.IOException;
import java.text.DecimalFormat;

public class GenerFP {

	// Eight-character binary string of each byte value, indexed by value + 128
	private static final String[] biteRtek = new String[256];
	static{
		// Runs over every signed byte value; the arithmetic shift keeps the sign bits, so each
		// string is the two's complement pattern, most significant bit first, e.g. -1 gives
		// "11111111" at index 127 and 5 gives "00000101" at index 133.
		for(int i=-128; i<128; i++){
			// Capacity 8, since each entry is exactly eight characters.
			StringBuffer b = new StringBuffer(8);
			for(int k=7; k>-1; k--){
				b.append((i>>k)&0x01);
			}
			biteRtek[i+128] = b.toString();
		}
	}

    // Number of set bits of each byte value, indexed by value + 128
    static final int[] BITSZAM = new int[256];
	static {
            // Entries are read as BITSZAM[b + 128] for a signed byte b, so index 0 belongs to -128
            // and index 128 to 0; main sums them to get a fingerprint's set-bit total.
            BITSZAM[0 ] = 1;
            BITSZAM[1 ] = 2;
            BITSZAM[2 ] = 2;
            BITSZAM[3 ] = 3;
            BITSZAM[4 ] = 2;
            BITSZAM[5 ] = 3;
            BITSZAM[6 ] = 3;
            BITSZAM[7 ] = 4;
            BITSZAM[8 ] = 2;
            BITSZAM[9 ] = 3;
            BITSZAM[10] = 3;
            BITSZAM[11] = 4;
            BITSZAM[12] = 3;
            BITSZAM[13] = 4;
            BITSZAM[14] = 4;
            BITSZAM[15] = 5;

            BITSZAM[16 ] = 2;
            BITSZAM[17 ] = 3;
            BITSZAM[18 ] = 3;
            BITSZAM[19 ] = 4;
            BITSZAM[20 ] = 3;
            BITSZAM[21 ] = 4;
            BITSZAM[22 ] = 4;
            BITSZAM[23 ] = 5;
            BITSZAM[24 ] = 3;
            BITSZAM[25 ] = 4;
            BITSZAM[26 ] = 4;
            BITSZAM[27 ] = 5;
            BITSZAM[28 ] = 4;
            BITSZAM[29 ] = 5;
            BITSZAM[30 ] = 5;
            BITSZAM[31] = 6;

            BITSZAM[32 ] = 2;
            BITSZAM[33 ] = 3;
            BITSZAM[34 ] = 3;
            BITSZAM[35 ] = 4;
            BITSZAM[36 ] = 3;
            BITSZAM[37 ] = 4;
            BITSZAM[38 ] = 4;
            BITSZAM[39 ] = 5;
            BITSZAM[40 ] = 3;
            BITSZAM[41 ] = 4;
            BITSZAM[42 ] = 4;
            BITSZAM[43 ] = 5;
            BITSZAM[44 ] = 4;
            BITSZAM[45 ] = 5;
            BITSZAM[46 ] = 5;
            BITSZAM[47] = 6;

            BITSZAM[48 ] = 3;
            BITSZAM[49 ] = 4;
            BITSZAM[50 ] = 4;
            BITSZAM[51 ] = 5;
            BITSZAM[52 ] = 4;
            BITSZAM[53 ] = 5;
            BITSZAM[54 ] = 5;
            BITSZAM[55] = 6;
            BITSZAM[56 ] = 4;
            BITSZAM[57 ] = 5;
            BITSZAM[58 ] = 5;
            BITSZAM[59 ] = 6;
            BITSZAM[60 ] = 5;
            BITSZAM[61 ] = 6;
            BITSZAM[62 ] = 6;
            BITSZAM[63] = 7;

            BITSZAM[64 ] = 2;
            BITSZAM[65 ] = 3;
            BITSZAM[66 ] = 3;
            BITSZAM[67 ] = 4;
            BITSZAM[68 ] = 3;
            BITSZAM[69 ] = 4;
            BITSZAM[70 ] = 4;
            BITSZAM[71 ] = 5;
            BITSZAM[72 ] = 3;
            BITSZAM[73 ] = 4;
            BITSZAM[74 ] = 4;
            BITSZAM[75 ] = 5;
            BITSZAM[76 ] = 4;
            BITSZAM[77 ] = 5;
            BITSZAM[78 ] = 5;
            BITSZAM[79] = 6;

            BITSZAM[80 ] = 3;
            BITSZAM[81 ] = 4;
            BITSZAM[82 ] = 4;
            BITSZAM[83 ] = 5;
            BITSZAM[84 ] = 4;
            BITSZAM[85 ] = 5;
            BITSZAM[86 ] = 5;
            BITSZAM[87] = 6;
            BITSZAM[88 ] = 4;
            BITSZAM[89 ] = 5;
            BITSZAM[90 ] = 5;
            BITSZAM[91 ] = 6;
            BITSZAM[92 ] = 5;
            BITSZAM[93 ] = 6;
            BITSZAM[94 ] = 6;
            BITSZAM[95] = 7;

            BITSZAM[96 ] = 3;
            BITSZAM[97 ] = 4;
            BITSZAM[98 ] = 4;
            BITSZAM[99 ] = 5;
            BITSZAM[100] = 4;
            BITSZAM[101] = 5;
            BITSZAM[102] = 5;
            BITSZAM[103] = 6;
            BITSZAM[104] = 4;
            BITSZAM[105] = 5;
            BITSZAM[106] = 5;
            BITSZAM[107] = 6;
            BITSZAM[108] = 5;
            BITSZAM[109] = 6;
            BITSZAM[110] = 6;
            BITSZAM[111] = 7;

            BITSZAM[112] = 4;
            BITSZAM[113] = 5;
            BITSZAM[114] = 5;
            BITSZAM[115] = 6;
            BITSZAM[116] = 5;
            BITSZAM[117] = 6;
            BITSZAM[118] = 6;
            BITSZAM[119] = 7;
            BITSZAM[120] = 5;
            BITSZAM[121] = 6;
            BITSZAM[122] = 6;
            BITSZAM[123] = 7;
            BITSZAM[124] = 6;
            BITSZAM[125] = 7;
            BITSZAM[126] = 7;
            BITSZAM[127] = 8;

            BITSZAM[128 ] = 0;
            BITSZAM[129 ] = 1;
            BITSZAM[130 ] = 1;
            BITSZAM[131 ] = 2;
            BITSZAM[132 ] = 1;
            BITSZAM[133 ] = 2;
            BITSZAM[134 ] = 2;
            BITSZAM[135 ] = 3;
            BITSZAM[136 ] = 1;
            BITSZAM[137 ] = 2;
            BITSZAM[138 ] = 2;
            BITSZAM[139 ] = 3;
            BITSZAM[140 ] = 2;
            BITSZAM[141 ] = 3;
            BITSZAM[142 ] = 3;
            BITSZAM[143] = 4;

            BITSZAM[144 ] = 1;
            BITSZAM[145 ] = 2;
            BITSZAM[146 ] = 2;
            BITSZAM[147 ] = 3;
            BITSZAM[148 ] = 2;
            BITSZAM[149 ] = 3;
            BITSZAM[150 ] = 3;
            BITSZAM[151] = 4;
            BITSZAM[152 ] = 2;
            BITSZAM[153 ] = 3;
            BITSZAM[154 ] = 3;
            BITSZAM[155 ] = 4;
            BITSZAM[156 ] = 3;
            BITSZAM[157 ] = 4;
            BITSZAM[158 ] = 4;
            BITSZAM[159] = 5;

            BITSZAM[160 ] = 1;
            BITSZAM[161 ] = 2;
            BITSZAM[162 ] = 2;
            BITSZAM[163 ] = 3;
            BITSZAM[164 ] = 2;
            BITSZAM[165 ] = 3;
            BITSZAM[166 ] = 3;
            BITSZAM[167] = 4;
            BITSZAM[168 ] = 2;
            BITSZAM[169 ] = 3;
            BITSZAM[170 ] = 3;
            BITSZAM[171 ] = 4;
            BITSZAM[172 ] = 3;
            BITSZAM[173 ] = 4;
            BITSZAM[174 ] = 4;
            BITSZAM[175] = 5;

            BITSZAM[176 ] = 2;
            BITSZAM[177 ] = 3;
            BITSZAM[178 ] = 3;
            BITSZAM[179 ] = 4;
            BITSZAM[180 ] = 3;
            BITSZAM[181 ] = 4;
            BITSZAM[182 ] = 4;
            BITSZAM[183 ] = 5;
            BITSZAM[184 ] = 3;
            BITSZAM[185 ] = 4;
            BITSZAM[186 ] = 4;
            BITSZAM[187 ] = 5;
            BITSZAM[188 ] = 4;
            BITSZAM[189 ] = 5;
            BITSZAM[190 ] = 5;
            BITSZAM[191] = 6;
            BITSZAM[192 ] = 1;
            BITSZAM[193 ] = 2;
            BITSZAM[194 ] = 2;
            BITSZAM[195 ] = 3;
            BITSZAM[196 ] = 2;
            BITSZAM[197 ] = 3;
            BITSZAM[198 ] = 3;
            BITSZAM[199] = 4;
            BITSZAM[200 ] = 2;
            BITSZAM[201 ] = 3;
            BITSZAM[202 ] = 3;
            BITSZAM[203 ] = 4;
            BITSZAM[204 ] = 3;
            BITSZAM[205 ] = 4;
            BITSZAM[206 ] = 4;
            BITSZAM[207] = 5;

            BITSZAM[208 ] = 2;
            BITSZAM[209 ] = 3;
            BITSZAM[210 ] = 3;
            BITSZAM[211 ] = 4;
            BITSZAM[212 ] = 3;
            BITSZAM[213 ] = 4;
            BITSZAM[214 ] = 4;
            BITSZAM[215] = 5;
            BITSZAM[216 ] = 3;
            BITSZAM[217 ] = 4;
            BITSZAM[218 ] = 4;
            BITSZAM[219 ] = 5;
            BITSZAM[220 ] = 4;
            BITSZAM[221 ] = 5;
            BITSZAM[222 ] = 5;
            BITSZAM[223] = 6;

            BITSZAM[224 ] = 2;
            BITSZAM[225 ] = 3;
            BITSZAM[226 ] = 3;
            BITSZAM[227 ] = 4;
            BITSZAM[228 ] = 3;
            BITSZAM[229 ] = 4;
            BITSZAM[230 ] = 4;
            BITSZAM[231] = 5;
            BITSZAM[232 ] = 3;
            BITSZAM[233 ] = 4;
            BITSZAM[234 ] = 4;
            BITSZAM[235 ] = 5;
            BITSZAM[236 ] = 4;
            BITSZAM[237 ] = 5;
            BITSZAM[238 ] = 5;
            BITSZAM[239] = 6;

            BITSZAM[240 ] = 3;
            BITSZAM[241 ] = 4;
            BITSZAM[242 ] = 4;
            BITSZAM[243 ] = 5;
            BITSZAM[244 ] = 4;
            BITSZAM[245 ] = 5;
            BITSZAM[246 ] = 5;
            BITSZAM[247] = 6;
            BITSZAM[248 ] = 4;
            BITSZAM[249 ] = 5;
            BITSZAM[250 ] = 5;
            BITSZAM[251 ] = 6;
            BITSZAM[252 ] = 5;
            BITSZAM[253 ] = 6;
            BITSZAM[254 ] = 6;
            BITSZAM[255] = 7;
    }

	/**
	 * Printed by -h; each -f option sets the single format character that main tests, and -stat
	 * uses that same character slot.
	 */
	private static String usage =
		"GenerFP Chemical Hashed Fingerprint Generator "+VersionInfo.getVersion()+", (C) 1999-2021 Example Labs Ltd.\n" +
		"Usage: generfp [options] <inputfile >outputfile\n" +
		"Options:\n" +
		"  -h               display this help and exit\n" +
		"  -fl <length>     fingerprintlength length in bytes (default: 64)\n" +
		"  -pl <length>     maximum number of bonds in patterns (default: 5)\n" +
		"  -bc <bitcount>   number of bits to switch on for each pattern \n" +
		"                   in the structure (default:2)\n" +
		"  -f<format>       format of the output\n"+
		"     -fb              binary \n" +
		"     -f1              ones and zeros  (001011011...) (default)\n" +
		"     -fd              bytes in decimal format\n" +
		"     -fh              bytes in hexadecimal format\n" +
		"     -fi              integers in decimal format\n"+
		"  -stat            generate statistics\n"+
		"  -s <separator>   separator between numbers in case of text output\n"+
		"      Separators:     'n'o separator\n"+
		"                      'c'omma (default)\n"+
		"                      't'ab\n"+
		"                      's'pace\n";


	/**
	 * Left-pads s with spaces to maxChars characters, e.g. addSpc("7.5", 5) returns "  7.5"; a
	 * string that is already that long or longer comes back unchanged, because the loop then does
	 * not run.
	 */
	private static String addSpc(String s, int maxChars){
		int l = maxChars - s.length();
		String spc = "";
		for(int i=0; i<l; i++)
			spc = spc+" ";
		return spc+s;
	}

    /**
     * All work happens inside main: a bad option prints a message and returns, and every setting
     * stays in a local variable.
     */
    public static void main(String[] args) {
        // Defaults used when no option overrides them: 64 bytes, patterns up to 5 bonds, 2 bits
        // per pattern, ones-and-zeros output and a comma separator.
        int fpLengthBytes = 64;
		int pathl = 5;
		int bitnu = 2;
        char format = '1';
		char sep = ',';

		// Statistics state for -stat: bsmin starts high so the first molecule replaces it, allsum
		// adds each molecule's set-bit fraction, minmol and maxmol keep 1-based molecule numbers,
		// and at holds ten density buckets, each 10% wide.
		int bsmax=0;
		int bsmin=999999999;
		double allsum=0;
		int minmol=0,maxmol=0;
		int[] at = new int[10];
		DecimalFormat percentForm = new DecimalFormat("#0.00");
	    MolImporter mi;

		// Options are applied left to right, so a later format option overrides an earlier one;
		// -fl, -pl, -bc and -s advance i to take their value.
		for(int i=0; i<args.length; i++){
			String arg = args[i];
			try{
				if(arg.equals("-h")){
					System.out.println(usage);
					return;
				}
				if(arg.equals("-fl")) {
					// If this steps past the end of args, the read below throws, and the catch
					// turns that into an error message.
					i++;
					fpLengthBytes = Integer.valueOf(args[i]);
					continue;
				}
				if(arg.equals("-pl")) {
					i++;
					pathl = Integer.valueOf(args[i]);
					continue;
				}
				if(arg.equals("-bc")) {
					i++;
					bitnu = Integer.valueOf(args[i]);
					continue;
				}
				if(arg.equals("-fb")) {
					format = 'b';
					continue;
				}
				if(arg.equals("-f1")) {
					format = '1';
					continue;
				}
				if(arg.equals("-fd")) {
					format = 'd';
					continue;
				}
				if(arg.equals("-fh")) {
					format = 'h';
					continue;
				}
				if(arg.equals("-fi")) {
					format = 'i';
					continue;
				}
				if(arg.equals("-stat")) {
					format = 't';
					continue;
				}

				if(arg.equals("-s")) {
					i++;
					switch(args[i].charAt(0)){
					case 'c': sep = ',';
						continue;
					// The character '0' marks "no separator"; every text branch tests sep != '0'
					// before it prints a separator.
					case 'n': sep = '0';
						continue;
					case 's': sep = ' ';
						continue;
					// Character code 9 is the tab.
					case 't': sep = 9;
						continue;
					// Reached for any value whose first character is not c, n, s or t.
					default: System.err.println("Missing character after -s");
						System.err.println("Help: generfp -h");
						return;
					}
				}

				// Any argument that matched none of the options above ends the run before any
				// input is read.
				System.err.println("Error in option: "+arg);
				System.err.println("Help: generfp -h");
				return;
			}
			catch(Exception e){
				// When reading a value fails, i already points past the option, so args[i-1] names
				// the option and args[i], if it exists, is the bad value; with a missing value i
				// equals args.length and only the option is printed.
				System.err.println("Error in option "+args[i-1]+((i<args.length) ? " "+args[i] : ""));
				System.err.println("Help: generfp -h");
				return;
			}
		}

        try {
			Molecule mol;
			int[][][] rings;
			byte[] fp;
			int bs,h1,h2;
			double bsp;
			int[] occurence=null;
			int n=0;
            // The value from retPrim is used as the fingerprint's length in bits: it sizes the
            // occurrence counts and divides every bit total.
            ScreenMol scr= new ScreenMol(fpLengthBytes);
            int fpLengthBits=scr.retPrim();
            if(format=='t')
                occurence=new int[fpLengthBits];
            // The finally below closes the importer even if a read or fingerprint step throws; the
            // outer catch blocks then report those exceptions.
            mi = new MolImporter(System.in);
			try {
            if (occurence!=null) {
		    	for(int i=0;i<occurence.length;i++) {
					occurence[i]=0;
				}
	        }
            // read returns null at the end of input; n counts molecules from 1, so the statistics
            // can name them by number.
            while ((mol=mi.read())!=null) {
				n++;
                // The second array of this result goes in as setRings' first argument and the
                // first array as its second.
                rings = mol.getAromaticAndAliphaticRings(2, false, true, 18, 1000);
                scr.setMol(mol);
                scr.setRings(rings[1], rings[0]);
                // scr is one object reused for every molecule, and setMol and setRings are called
                // on it before each fingerprint is requested.
                fp = scr.getFingerprint(pathl,bitnu);
                // Binary output writes the raw bytes with no separator and no line break between
                // molecules.
                if (format=='b')
                    System.out.write(fp);
				else
					if(format == '1'){
						// Each byte's bits come from biteRtek, most significant first, with a
						// separator before every bit except the first, so 64 bytes give 512 digits
						// on one line.
						for(int k=0; k<fp.length; k++){
							for(int bit=0; bit<8; bit++){
								if(sep != '0' && (k>0 || bit>0)) System.out.print(sep);
								System.out.print(biteRtek[fp[k]+128].charAt(bit));
							}
						}
						System.out.println();
					}
					else
						if(format=='d'){
							for(int i=0; i<fpLengthBytes; i++){
								if(sep != '0' && i>0) System.out.print(sep);
								// Java bytes are signed, so negative bytes are moved into 0..255,
								// e.g. -1 prints as 255.
								System.out.print((fp[i]<0) ? fp[i]+256 : fp[i]);
							}
							System.out.println();
						}
						else
							if(format == 'i') {
								// Four bytes make one int, rounding up, e.g. 6 bytes give 2 ints.
								int intNum = (int)Math.ceil(fpLengthBytes/4.0);
								for(int i=0; i<intNum; i++) {
									int rI = 0;
									int value = 0;
									// Packs bytes big-endian: byte 4i+j is shifted up by (3-j)*8
									// bits, and positions past the last byte stay zero, so with 6
									// bytes the second int holds bytes 4 and 5 in its top 16 bits.
									// A top byte of 128 or more makes the printed int negative,
									// e.g. bytes 128,0,0,1 print as -2147483647.
									for(int j=0; j<4; j++) {
										int index = 4*i+j;
										if( index < fpLengthBytes ) {
											value = (fp[index] < 0 ? fp[index] + 256 : fp[index]);
											value		<<= ((3-j)*8);
											rI  |= value;
										}
									}
									if(sep != '0' && i>0) System.out.print(sep);
									System.out.print(rI);
								}
								System.out.println();
							}
							else
								if(format=='h'){
									for(int i=0; i<fpLengthBytes; i++){
										// h1 and h2 are the high and low nibbles of the unsigned
										// byte, e.g. 171 gives 10 and 11, which print as "a" and
										// "b".
										h1 = ( (fp[i]<0) ? (fp[i]+256) : fp[i] )/16;
										h2 = ( (fp[i]<0) ? (fp[i]+256) : fp[i] )%16;
										if(sep != '0' && i>0) System.out.print(sep);
										System.out.print(Character.forDigit(h1, 16));
										// The separator also goes between the two digits of one
										// byte, so with commas the bytes 171 and 5 print as
										// a,b,0,5.
										if(sep != '0') System.out.print(sep);
										System.out.print(Character.forDigit(h2, 16));
									}
									System.out.println();
								}
								else
									if(format=='t'){
										bs=0;
										for(int k=0; k<fpLengthBytes; k++){
											// Adds the set-bit count of each byte, looked up in
											// BITSZAM.
											bs += BITSZAM[fp[k]+128];
										}
										allsum += ((double)bs)/fpLengthBits;
										// Because the tests use >= and <=, a tie keeps the later
										// molecule as both maximum and minimum.
										if(bs>=bsmax){
											maxmol = n;
											bsmax = bs;
										}
										if(bs<=bsmin){
											minmol = n;
											bsmin = bs;
										}
										// Percentage of set bits, bucketed by tenths with the
										// lower bound included, e.g. 205 of 512 bits is about
										// 40.04% and goes into at[4]; 100% falls into at[9] along
										// with everything from 90% up.
										bsp = ((double)bs) / fpLengthBits *100;
										if (bsp>=90 )
											at[9]++;
										else if (80<=bsp && bsp<90)
											at[8]++;
										else if(70<=bsp && bsp<80)
											at[7]++;
										else if(60<=bsp && bsp<70)
											at[6]++;
										else if(50<=bsp && bsp<60)
											at[5]++;
										else if(40<=bsp && bsp<50)
											at[4]++;
										else if(30<=bsp && bsp<40)
											at[3]++;
										else if(20<=bsp && bsp<30)
											at[2]++;
										else if(10<=bsp && bsp<20)
											at[1]++;
										else
											at[0]++;
										if (occurence !=null){
											for (int i=0;i<occurence.length;i++) {
												// Bit i is read from byte i/8 at position k counted
												// from the most significant bit, the same order the
												// ones-and-zeros output uses; the shifted byte is
												// sign-extended to int, but &1 keeps only the wanted
												// bit.
												int j=i/8,k=i%8;
												byte b=fp[j];
												if (((b >>>7-k ) &1)==1) {
													occurence[i]++;
												}
											}
										}
									}
			}
			// Empty input gives only this message on standard error; the code after the finally
			// still runs.
			if (n==0)
				System.err.println("No structures found");

			}
			finally {
				mi.close();
			}
			// The report is printed after the importer is closed, from the totals gathered in the
			// loop; every percentage divides by n.
			if(format=='t'){
				System.out.println("Number of molecules = "+n);
				// Average is the mean of the per-molecule fractions summed in allsum, while
				// maximum and minimum turn bit totals into percentages and name the molecule
				// number.
				System.out.println("Number of bits set:"	+	"\n    Average = "+percentForm.format((allsum/n)*100)+"%"	+
							"\n    Maximum = "+percentForm.format((((double)bsmax)/fpLengthBits)*100)+"% (at molecule "+maxmol+")"+
							"\n    Minimum = "+percentForm.format((((double)bsmin)/fpLengthBits)*100)+"% (at molecule "+minmol+")"+
							"\nDensity function:");
                for(int i=0; i<10; i++){
					// The first label gets a leading space and the last row one space less after
					// its label, so "0%-10%" and "90%-100%" line up with the two-digit rows.
					if (i==0)
						System.out.println(" "+i*10+"%-"+(i*10+10)+"%   "+addSpc(percentForm.format(at[i]*100f/n),5)+"%");
					else if (i==9)
						System.out.println(i*10+"%-"+(i*10+10)+"%  "+addSpc(percentForm.format(at[i]*100f/n),5)+"%");
					else
						System.out.println(i*10+"%-"+(i*10+10)+"%   "+addSpc(percentForm.format(at[i]*100f/n),5)+"%");
				}
                if(occurence != null){
				    System.out.println("Occurences of bits:");
                    String cm;
                    System.out.println(" bit    occ.   %");
				    for (int i=0;i<occurence.length;i++) {
                        // Each row shows the 1-based bit number, how many molecules had that bit
                        // set, and that count as a percentage of all molecules.
                        cm=addSpc(percentForm.format((float)occurence[i]/(float)n*100),5);
					    System.out.println(addSpc(""+(i+1),4)+" "+addSpc(""+occurence[i],7)+" "+cm);
                    }
                }
			}
        }
		catch(MolFormatException ex){
			// A format error or an I/O error ends the run with a single message; the finally has
			// already closed the importer by then.
			System.err.println("Molecule file format error");
		}
		catch(IOException e){
			System.err.println("Cannot read molfile");
		}
    }

}
