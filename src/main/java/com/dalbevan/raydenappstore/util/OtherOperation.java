package com.dalbevan.raydenappstore.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Creates an empty file at FilePath + "/" + FileName when none exists; an existing file is left
 * untouched and its contents kept. Returns false when the file cannot be created.
 */
public class OtherOperation {
    public static Boolean createFileTxt(String FilePath,String FileName) {
        Log.d("passwordcreate", "in1");
        try {
            File f = new File(FilePath + "/" + FileName);
            Log.d("passwordcreate", FilePath);
            if (!f.exists()) {// 文件不存在则创建
                Log.d("passwordcreate", "in2");
                f.createNewFile();// 创建文件
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("jsoninfo e", String.valueOf(e));
            return false;
        }
        return true;
    }
}
