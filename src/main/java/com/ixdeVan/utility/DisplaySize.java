package com.ixdeVan.utility;

public class DisplaySize {
    /**
     * Judge from the number of digits of the size which unit will be used for display.
     * @param calSize Size in bytes
     * @return Size unit ("KB", "MB" or "ZERO")
     */
    private String sizeFormat(long calSize){
        String size="";
        size = String.valueOf(calSize);
        int sizeLength = size.length();
        int unitLength=0;
        // The unit is picked by digit count: up to 6 digits (under 1,000,000 bytes) is KB, 7 or
        // more is MB.
        if(sizeLength==0){
            unitLength = 0;
        }else if(sizeLength<=6){            
            unitLength = 1024;
        }else{
            unitLength = 1024*1024;
        }
        String sizeUnit = "";
        switch (unitLength) {
        case 1024:
            sizeUnit = "KB";
            break;
        case 1024 * 1024:
            sizeUnit = "MB";
            break;
        default:
            sizeUnit = "ZERO";
            break;
        }
        return sizeUnit;
    }
    
    /**
     * Format a size with the unit that fits it for display.
     * @param calSize Size in bytes
     * @return Size with its unit, as a string
     */
    public String getDisplaySize(float calSize){
        // Fractional bytes are dropped by the cast before the unit is chosen.
        String sizeFormat = sizeFormat((long)calSize);
        String displaySize;
        if(sizeFormat.equals("KB")){
            // 1,500 bytes rounds to "1 KB"; anything under 512 bytes shows "0 KB".
            int calSize_Int = Math.round(calSize/1024);
            displaySize = String.valueOf(calSize_Int) + " KB";
        }else if(sizeFormat.equals("MB")){
            // Two decimals: 2,500,000 / 1048576 = 2.384..., times 100 rounds to 238, giving "2.38
            // MB".
            float calSize_Float = (float)Math.round(calSize/1024/1024*100)/100;
            displaySize = String.valueOf(calSize_Float) + " MB";
        }else{
            displaySize = "0 KB";
        }
        return displaySize;       
    }
}
