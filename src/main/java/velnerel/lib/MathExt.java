/*
 * Integer trigonometry in whole degrees, with 1024 standing for 1.0: cosine mirrors a quarter-wave
 * table into all four quadrants, and sine, rotation and atan build on that same scale. Small
 * helpers for lengths, angle spans, easing, rounding and bit flags sit alongside.
 */
package velnerel.lib;

public class MathExt {
	
    static short rawCos[]={
  	1024,1023,1023,1022,1021,1020,1018,1016,1014,1011,1008,1005,1001,997,993,989,984,979,973,968,962,955,949,942,935,928,920,912,904,895,886,877,868,858,848,838,828,
	817,806,795,784,772,760,748,736,724,711,698,685,671,658,644,630,616,601,587,572,557,542,527,511,496,480,464,448,432,416,400,383,366,350,333,316,299,282,265,247,230,
	212,195,177,160,142,124,107,89,71,53,35,17,0
    };

    public static int cos(int iangle){
    	int deg;
        deg=Math.abs(iangle%360);
        if(deg<=90) return rawCos[deg];
        if(deg<=180) return -rawCos[180-deg];
        if(deg<=270) return -rawCos[deg-180];
		return rawCos[360-deg];
    }
    public static int sin(int iangle){
        return cos(90-iangle);
    }

    /**
     * Tangents of 0..45 degrees times 1024, one entry per degree.
     */
    static short tanData[]={
    	0,17,35,53,71,89,107,125,143,162,180,199,217,236,255,274,293,313,332,352,372,393,413,434,455,477,499,521,544,567,591,615,639,664,690,717,743,771,800,829,859,890,922,954,988,1024
    };
    public static int atan(int ax, int ay){// angle of (ax, ay) in degrees, 0..359
    	
		if (ax==0)return ay>0 ? 90:270;
        if (ay==0)return ax>0 ?  0:180;
	    if (Math.abs(ax)==Math.abs(ay))return (ax>0)?
			(ay>0? 45:315) :(ay>0? 135:225);
		
		int tx,ty,deg,lo,hi,mid;
		tx=Math.abs(ax);ty=Math.abs(ay);
		// Ratio of minor to major axis times 1024; (2,1) gives 512, which lies between entries 26
		// (499) and 27 (521), so the search returns 27.
		if(tx>ty)deg=(ty<<10)/tx;
		else deg=(tx<<10)/ty;
	
		// binary search of the tangent table over 0..45 degrees
		lo=0;
		hi=45;
		// Six halvings always leave hi one above lo; the angle is then hi, the entry at or above
		// the ratio.
		for (int i=0;i<6;i++){
	    	if(hi-lo<=1) break;
    		mid = (lo+hi) >> 1;
    		if(deg>tanData[mid])lo=mid; else hi=mid;
		}
		mid=hi;
    	// Angles above 45 were searched with the inverted ratio, so mirror about 45.
    	if(ty>tx)mid=90-mid;
		
        if (ax<0)mid=180-mid;
        if (ay<0)mid=360-mid;
    	return mid;
    }
    
    /**
     * The shift drops the 1024 scale, e.g. RvY(90,100,0) is 1024*100>>10 = 100.
     */
    public static int RvX(int iRad,int ax, int ay){
    	return (cos(iRad)*ax-sin(iRad)*ay)>>10;
    }
    public static int RvY(int iRad,int ax, int ay){
    	return (sin(iRad)*ax+cos(iRad)*ay)>>10;
    }
    /**
     * Estimates the length without a square root as major*(18-8*major/sum)/10; (3,4) gives 4*14/10
     * = 5.
     */
    public static int getLength(int ax, int ay){
    	if(ax<0)ax=-ax;if(ay<0)ay=-ay;
		int a=ax+ay;
		if(a==0)return 0;
    	if (ax>ay) a=ax*(18-(ax<<3)/a);
    	else a=ay*(18-(ay<<3)/a);
    	return a/10;
    }
    /**
     * Clockwise spans run 1..360 and counter-clockwise ones -1..-360, with equal angles giving a
     * full turn; clockwise from 350 to 10 is 20.
     */
    public static int getRadLength(int iStartRad,int iEndRad,boolean CW){
    	iStartRad=iStartRad%360; iEndRad=iEndRad%360;
    	if(iStartRad<0)iStartRad+=360; if(iEndRad<0) iEndRad+=360;
    	return CW?(iEndRad>iStartRad? iEndRad-iStartRad : iEndRad-iStartRad+360):
    		      (iStartRad>iEndRad? iEndRad-iStartRad : iEndRad-iStartRad-360);
    }
    
    /**
     * Adds one when a remainder is left, so 7,2 gives 4; a b of zero throws.
     */
    public static int OverDivide(int a,int b){
    	int a1=a%b; int a2=a/b;
		return (a1!=0)? a2+1 : a2;
	}
    public static float approach(float fPos, float fTarg, float fRate,float fThreshold) {
    	// A rate outside (0,1] becomes 1, which jumps straight to the target.
    	fRate= (fRate>1.0f || fRate<=0)? 1.0f : fRate;
		fPos+=(fTarg-fPos)*fRate;
		return (Math.abs(fPos-fTarg)<fThreshold)? fTarg : fPos;
	}
    public static float approach2(float fPos, float fTarg, float fRate) {
    	if (fPos>fTarg) fPos-=fRate; if (fPos<fTarg) fPos+=fRate;
		return (Math.abs(fPos-fTarg)<fRate)? fTarg : fPos;
	}
    public static int Sigma(int a, int b) {
		int c=0;
		// Sums a..b inclusive, so 3..5 gives 12; the result is 0 when a>b.
		for (;a<=b;a++) c+=a;
		return c;
    }
    
    public static boolean getBit(int iBits, int iNum){
    	return (iBits & (1<<iNum))!=0;
    }
    public static int setBit(int iBits,int iNum, boolean bFlag){
    	if (bFlag)return (iBits | (1<<iNum));
    	else      return (iBits & ~(1<<iNum));
    }
    public static int intMost(float f){
    	// Rounds up; -1.5 truncates to -1, which is already its ceiling.
    	int i=(int) f;
		return (f-i>0)? i+1 : i;
    }

}
