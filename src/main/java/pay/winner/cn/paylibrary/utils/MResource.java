/*
 * Resolves an Android resource id from a type and a name. It reflects over the application's R
 * class or calls Resources.getIdentifier, as PaySDK.payInitializationConfig selects. Given a null
 * context, both paths use PaySDK's stored context. Both return 0 when the resource is missing or
 * an error is caught.
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;

public class MResource {


    public static int getResourceId(Context context,String type,String name){
        // PaySDK.init must have run first, because the config is read here without a null check.
        if(PaySDK.payInitializationConfig.isIdMethod()){
            return getIdByReflection(context,type,name);
        }else{
            return getIdByLookup(context,type,name);
        }
    }

    private static int getIdByLookup(Context context,String type,String name){
        int resourceId = 0;
        try {
            if(context == null){
                resourceId = PaySDK.mContext.getResources().getIdentifier(name,type, PaySDK
                        .mContext.getPackageName());
            }else{
                resourceId = context.getResources().getIdentifier(name,type, context
                        .getPackageName());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return resourceId;
    }

    private static int getIdByReflection(Context context,String type,String name){
        int resourceId = 0;
        String packageName;
        if(context == null){
            packageName = PaySDK.getPackageName();
        }else{
            packageName = context.getPackageName();
        }
        try {
            Class<?> rClass = Class.forName(packageName + ".R");
            Class<?>[] classes = rClass.getClasses();
            Class<?> typeClass = null;
            for(int i = 0; i < classes.length; i ++){
                // Nested class names look like pkg.R$string, so the part after the $ is compared
                // with type.
                if(classes[i].getName().split("\\$")[1].equals(type)){
                    typeClass = classes[i];
                    break;
                }
            }
            if(typeClass != null){
                // Resource ids are static int fields, so getInt ignores its object argument.
                resourceId = typeClass.getField(name).getInt(typeClass);
            }
        } catch(ClassNotFoundException e){
            e.printStackTrace();
        } catch(IllegalArgumentException e){
            e.printStackTrace();
        } catch(SecurityException e){
            e.printStackTrace();
        } catch(IllegalAccessException e){
            e.printStackTrace();
        } catch(NoSuchFieldException e){
            e.printStackTrace();
        }
        return resourceId;
    }
}
