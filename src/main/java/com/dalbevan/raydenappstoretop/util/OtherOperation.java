/*
 * Creates an empty file at filePath joined to fileName with a slash, unless one already exists
 * there. It returns false only when creation throws IOException, for example when the folder is
 * missing, and true otherwise.
 */
package com.dalbevan.raydenappstoretop.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OtherOperation {
    public static Boolean createFileTxt(String filePath, String fileName) {
        Log.d("passwordcreate","in1");
        try{
            File saveFile=new File(filePath+"/"+fileName);
            Log.d("passwordcreate",filePath);
            if (!saveFile.exists()){
                Log.d("passwordcreate","in2");
                saveFile.createNewFile();
            }

        }
        catch (IOException e){
            e.printStackTrace();
            Log.d("jsoninfo e",String.valueOf(e));
            return false;
        }
        return true;
    }
}
