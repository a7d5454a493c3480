package de.calrirel.circa.controller;

import de.calrirel.fundament.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static utility class to perform common tasks with JSONObjects and JSONArrays.
 *
 */
public class JSONUtils
{
	/**
	 * Used by sortArray to choose the order; it swaps only when this returns true.
	 */
	public interface JSONSorter
	{
		/** Callback for sorting data. Return true if obj1 should be placed after obj2. */
		public boolean onSort(Object obj1, Object obj2);
	}
	
	/**
	 * Sort a JSONArray. Be aware that this is only possible if the JSONArray is 
	 * filled only with JSONObjects. 
	 * 
	 * @param target	JSONArray which shall be sorted. Every object must be of type JSONObject.
	 * @param keyToCompare	The key as a String. The keyToCompare should only have one type. 
	 * @param sorter	JSONSorter Interface. 
	 * @return sorted JSONArray
	 */
	public static JSONArray sortArray(JSONArray target, String keyToCompare, JSONSorter sorter)
	{
		// Every entry must be a JSONObject, or the keyed lookup fails. Each pass swaps neighbours
		// until a pass makes no swap, so a sorter that is true for equal values never stops. The
		// array is changed in place and also returned.
		boolean sorted = false;
		int len = target.length();
		
		// bubble sort
		while(!sorted)
		{
			sorted = true;
			for(int i = 0; i < len - 1; i++)
			{
				JSONObject first = target.optJSONObject(i);
				JSONObject second = target.optJSONObject(i + 1);
				
				if(sorter.onSort(first.opt(keyToCompare), second.opt(keyToCompare)))
				{
					JSONObject tmp = first;
					try
					{
						target.put(i, second);
						target.put(i + 1, tmp);
					}
					catch (JSONException e)
					{
						Globals.error(e);
					}
					sorted = false;
				}
			}
		}
		
		return target;
	}
	
	/**
	 * Sum of a defined key in a JSONArray. 
	 * 
	 * @param target JSONArray
	 * @param key Key as String
	 * @return sum of target[i].key
	 */
	public static Integer sum(JSONArray target, String key)
	{
		return sum(target, key, 0, target.length());
	}
	
	/**
	 * Sum of a defined key in a JSONArray. 
	 * 
	 * @param target JSONArray
	 * @param key Key as String
	 * @param indexLow Index from which the iteration should begin. 
	 * @param indexHigh Index in which the iteration should end. 
	 * @return sum of target[i].key for indexLow <= i < indexHigh
	 */
	public static Integer sum(JSONArray target, String key, int indexLow, int indexHigh)
	{
		// No bounds check: indexHigh above the length makes the lookup fail. A missing key adds 0.
		Integer sum = 0;
		for(int i = indexLow; i < indexHigh; i++)
		{
			sum += target.optJSONObject(i).optInt(key);
		}
		return sum;
	}
	
	/**
	 * Average of a defined key in a JSONArray. 
	 * 
	 * @param target JSONArray
	 * @param key Key as String
	 * @return average of target[i].key
	 */
	public static int average(JSONArray target, String key)
	{
		Integer sum = sum(target, key);
		// An empty array divides by zero. Integer division rounds down: a sum of 7 over 2 entries
		// gives 3.
		return sum / target.length();
	}
	
	/**
	 * Check for an array in a JSONObject with key. 
	 * 
	 * @param holder	JSONObject in which the array is maybe placed. 
	 * @param arrayName	Key of the array. 
	 * @return true if holder has a key with name arrayName AND if this value looks like an array (starts with '['). 	
	 */
	public static boolean hasArray(JSONObject holder, String arrayName)
	{
		// Checks the string form of the value, so a plain string that starts with '[' also counts.
		return holder.has(arrayName) && holder.optString(arrayName).startsWith("[");
	}
	
	/**
	 * Extract keys from a JSONObject. 
	 * 
	 * @param subject JSONObject from which the keys should be extracted. 
	 * @param keys Array of key names. 
	 * @return ArrayList of extracted objects from the given JSONObject. Items are placed 
	 * at the same position as the keys. 
	 */
	public static <E> ArrayList<E> extractValues(JSONObject subject, String... keys)
	{
		ArrayList<E> list = new ArrayList<E>();
		
		for(String key : keys)
		{
			Object value = subject.opt(key);
			// Unchecked cast: a wrong E fails only where the element is used. Missing keys give
			// null at that position.
			list.add((E) value);
		}
		
		return list;
	}
}
