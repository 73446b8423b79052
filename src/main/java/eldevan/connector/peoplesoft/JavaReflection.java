package eldevan.connector.peoplesoft;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import eldevan.ConnectorException;
import eldevan.Log;

public class JavaReflection {

	
	private LinkedList<Class<?>> listMethodArgumentTypes;
	
	private LinkedList<Object> listMethodParameters;

	/**
	 * Cache keyed by class, method name and argument types, so each overload has its own entry.
	 */
	private HashMap<String,Method> methodCache;

	private Log	log;

	public JavaReflection() {
		listMethodArgumentTypes = new LinkedList<Class<?>>();
		listMethodParameters	= new LinkedList<Object>();
		methodCache = new HashMap<String, Method>();
	}
	
	public void setLog(Log log){
		this.log = log;
	}
	
	/**
	 * Stores supplied method parameters
	 * @param methodParams method parameters value
	 * @return current instance in order to call invoke(String methodName, Object methodObject) 
	 */
	public JavaReflection args(Object... methodParams) {
		// Replaces any earlier pending arguments; a null array leaves none pending.
		listMethodParameters.clear();
		if(methodParams!=null){
			for(Object arg:methodParams){
				listMethodParameters.add(arg);
			}
		}
		return this;
	}
	

	/**
	 * Stores supplied method object types
	 * @param methodArgTypes method argument types
	 * @return current instance in order to call args(Object... methodParams)  
	 */
	public JavaReflection types(Class<?>... methodArgTypes) {
		listMethodArgumentTypes.clear();
		if(methodArgTypes!=null){
			for(Class<?> arg:methodArgTypes){
				listMethodArgumentTypes.add(arg);
			}
		}
		return this;
	}
	

	/**
	 * Invokes the method identified by methodName for specified methodObject
	 * @param methodName Method to be invoked
	 * @param methodObject Object for which method needs to be invoked
	 * @return value returned by the invoked method
	 * @throws ConnectorException 
	 */
	public Object invoke(String methodName, Object methodObject) throws ConnectorException {
		
		Method method 			= null;
		Object retObj 			= null;
		Class[] methodArgumentTypes = null;
		Object[] methodParametersList = null;
		
		int typeSize = listMethodArgumentTypes.size();
		int paramSize = listMethodParameters.size();
		
		if(typeSize != paramSize){
			throw new ConnectorException("Number of arguments and parameters are not same");
		}
		
		Class<?> clazz = methodObject.getClass();
		//if there are any arguments
		if (!listMethodArgumentTypes.isEmpty()) {
			methodArgumentTypes 	= new Class[typeSize];
			
			listMethodArgumentTypes.toArray(methodArgumentTypes);
			
			methodParametersList = listMethodParameters.toArray();
			listMethodArgumentTypes.clear();
			listMethodParameters.clear();
		}
		
		try {
			
			String key = clazz+methodName+Arrays.toString(methodArgumentTypes);
			method = methodCache.get(key);
			if(method == null) {
				// Finds only methods declared on the exact runtime class, not inherited ones.
				method = clazz.getDeclaredMethod(methodName, methodArgumentTypes);
				methodCache.put(key, method);
			}
			
		} catch (NoSuchMethodException e) {
			String msg = "NoSuchMethodException : No method " + methodName + " exist for Class : " + clazz;
			throw new ConnectorException(msg, e);
		}
		
		if(method!=null){
			try {
				
				// setLog must be called before invoke, since the log is used unguarded here.
				if(log.isDebugEnabled()){
					String paramsString = "";
					if(null != methodParametersList){
						paramsString = Arrays.asList(methodParametersList).toString();
						// Strips the brackets from List.toString, so "[a, b]" becomes "a, b" and
						// "[]" becomes "".
						if(paramsString.length() > 1) {
							paramsString = paramsString.substring(1, paramsString.length() - 1);
						}
					}
					
					// Only setPropertyByName calls are logged, and the value is masked when the
					// first argument is a password field.
					if(method.getName().equalsIgnoreCase("setPropertyByName")){
						
						if(paramsString.startsWith("ConfirmPassword") || paramsString.startsWith("Password,")){
							log.debug("Invoking method : " + clazz + "." +method.getName() + "(Password, ********)");
						}
						else{
							log.debug("Invoking method : " + clazz + "." +method.getName() + "(" + paramsString + ")");
						}
						
					}
				}
				
				retObj = method.invoke(methodObject, methodParametersList);
			} catch (IllegalAccessException e) {
				String msg = "IllegalAccessException : Method " + method.getName() + " for Class : " + methodObject.getClass().getName() + " is not accessible";
				throw new ConnectorException(msg, e);
			} catch (InvocationTargetException e) {
				String msg = "InvocationTargetException : Method " + method.getName() + "for Class : " + methodObject.getClass().getName() + " not able to invoke ";
				throw new ConnectorException(msg, e);
			}
		}	
		return retObj;
	}
}
