/*
 * Retrofit call-adapter factory that claims only service methods whose raw return type is
 * TypedMarker. For those methods it builds a lottie c adapter, with kind 1, from the return type's
 * first type argument.
 */
package app.network;

import com.telvetro.core.network.TypedMarker;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public final class NetworkRequestCallAdapterFactory extends CallAdapter.Factory {
   @Override
   public final CallAdapter get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
      if (CallAdapter.Factory.getRawType(returnType) != TypedMarker.class) {
         // Returning null lets Retrofit ask the next registered factory for this return type.
         return null;
      }
      if (!(returnType instanceof ParameterizedType)) {
         throw new IllegalStateException("NetworkRequest must have generic type (e.g., NetworkRequest<ResponseBody>)");
      }
      // For TypedMarker<ResponseBody> this yields ResponseBody, and a wildcard argument such as ?
      // extends T yields T.
      Type responseType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType) returnType);
      return new com.airbnb.lottie.network.c(responseType, 1);
   }
}
