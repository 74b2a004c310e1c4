/*
 * Keeps a table from each department code to a space-separated string of adjacent codes, and
 * answers whether two codes are neighbours. The table is filled once in a static initializer, and
 * isNeighbour only reads it. Equal codes count as neighbours. Otherwise the first code's string is
 * looked up and searched for the second code, so only dpt1's list decides the answer.
 */
package net.quanelix.radarmobilemobile.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides static methods 
 * to determine whether two departments are neighbour or not.
 * 
 */
public class DepartmentNeighbour {

	/**
	 * Keys are codes held as text, including letter codes such as "2A" and three-digit overseas
	 * codes, and each value lists neighbour codes separated by spaces. The map is mutable and
	 * visible across the package, so any write to it changes what isNeighbour returns.
	 */
	static Map<String, String> dptNeighbour;
	
	static {
		// Runs once at class loading, before any call to isNeighbour can read the map.
		dptNeighbour = new HashMap<String, String> ();
		dptNeighbour.put("01","39 71 69 38 73 74");
		dptNeighbour.put("02","59 62 80 60 77 51 08");
		dptNeighbour.put("03","58 18 23 63 42 71");
		dptNeighbour.put("04","05 26 84 13 83 06");
		dptNeighbour.put("05","73 38 26 84 04");
		dptNeighbour.put("06","04 83");
		dptNeighbour.put("07","42 43 48 30 84 26 38");
		dptNeighbour.put("08","59 02 51 55");
		dptNeighbour.put("09","31 11 66");
		dptNeighbour.put("10","51 77 89 21 52");
		dptNeighbour.put("11","34 81 31 09 66");
		dptNeighbour.put("12","15 46 82 81 34 30 48");
		dptNeighbour.put("13","30 84 83");
		dptNeighbour.put("14","50 61 27");
		dptNeighbour.put("15","63 19 46 12 48 43");
		dptNeighbour.put("16","86 79 17 24 87");
		dptNeighbour.put("17","85 79 16 24 33");
		dptNeighbour.put("18","45 41 36 23 03 58 89");
		dptNeighbour.put("19","23 87 24 46 15 63");
		// Lookups compare exact text, so a caller must pass "2A" in this same case for the entry
		// to be found.
		dptNeighbour.put("2A","2B");
		dptNeighbour.put("2B","2A");
		dptNeighbour.put("21","52 10 89 58 71 39 70");
		dptNeighbour.put("22","29 56 35");
		dptNeighbour.put("23","18 36 87 19 63 03");
		dptNeighbour.put("24","87 16 33 47 46 19 ");
		dptNeighbour.put("25","90 70 39");
		dptNeighbour.put("26","38 07 84 04 05");
		dptNeighbour.put("27","76 14 61 28 78 95 60");
		dptNeighbour.put("28","27 61 72 41 45 91 78");
		dptNeighbour.put("29","22 56");
		dptNeighbour.put("30","07 48 34 13 84");
		dptNeighbour.put("31","82 32 65 09 11 81");
		dptNeighbour.put("32","47 40 64 65 31 82");
		dptNeighbour.put("33","17 24 47 40");
		dptNeighbour.put("34","30 12 81 11 66");
		dptNeighbour.put("35","22 56 44 49 53 50");
		dptNeighbour.put("36","41 37 86 87 23 18");
		dptNeighbour.put("37","41 72 49 86 36");
		dptNeighbour.put("38","73 01 69 42 26 05");
		dptNeighbour.put("39","25 70 21 71 01");
		dptNeighbour.put("40","33 47 32 64");
		dptNeighbour.put("41","28 72 37 36 18 45");
		dptNeighbour.put("42","71 03 63 43 07 38 69");
		dptNeighbour.put("43","42 63 15 48 07");
		dptNeighbour.put("44","56 35 49 85");
		dptNeighbour.put("45","91 28 41 18 89 77");
		dptNeighbour.put("46","19 24 47 82 12 15");
		dptNeighbour.put("47","24 33 40 32 82 46");
		dptNeighbour.put("48","43 15 12 30 07");
		dptNeighbour.put("49","53 35 44 85 79 86 37 72");
		dptNeighbour.put("50","14 61 35 53");
		dptNeighbour.put("51","08 02 77 10 52 55");
		dptNeighbour.put("52","55 51 10 21 70 88");
		dptNeighbour.put("53","61 50 35 49 72");
		dptNeighbour.put("54","57 55 88 67");
		dptNeighbour.put("55","08 51 52 88 54");
		dptNeighbour.put("56","29 22 35 44");
		dptNeighbour.put("57","54 88 67");
		dptNeighbour.put("58","89 45 18 03 71 21");
		dptNeighbour.put("59","62 02");
		dptNeighbour.put("60","80 76 27 95 77 02");
		dptNeighbour.put("61","27 14 50 53 72 28");
		dptNeighbour.put("62","59 80");
		dptNeighbour.put("63","03 23 19 15 43 42"); 
		dptNeighbour.put("64","40 32 65");
		dptNeighbour.put("65","64 32 31");
		dptNeighbour.put("66","09 11");
		dptNeighbour.put("67","57 88 68");
		dptNeighbour.put("68","67 88 90");
		dptNeighbour.put("69","71 42 38 01");
		dptNeighbour.put("70","88 52 21 39 25 90");
		dptNeighbour.put("71","21 89 58 03 42 69 01 39"); 
		dptNeighbour.put("72","61 53 49 37 41 28");
		dptNeighbour.put("73","74 01 38 05");
		dptNeighbour.put("74","01 73");
		dptNeighbour.put("75","92 93 94");
		dptNeighbour.put("76","80 60 27");
		dptNeighbour.put("77","60 95 93 94 91 45 89 10 51 02");
		dptNeighbour.put("78","95 27 28 91 92");
		dptNeighbour.put("79","49 85 17 16 86");
		dptNeighbour.put("80","62 02 60 76");
		dptNeighbour.put("81","12 82 31 11 34");
		dptNeighbour.put("82","46 47 32 31 81 12");
		dptNeighbour.put("83","13 04 06");
		dptNeighbour.put("84","26 07 30 13 04");
		dptNeighbour.put("85","44 49 79 17");
		dptNeighbour.put("86","37 49 79 16 87 36");
		dptNeighbour.put("87","36 86 16 24 19 23");
		dptNeighbour.put("88","54 55 52 70 68");
		dptNeighbour.put("89","10 77 45 58 21");
		dptNeighbour.put("90","68 70 25");
		dptNeighbour.put("91","94 92 78 77");
		dptNeighbour.put("92","95 78 91 75");
		dptNeighbour.put("93","95 60 77 75 94");
		dptNeighbour.put("94","93 77 91 92 75");
		dptNeighbour.put("95","60 27 78 92");
		// DOM TOM
		dptNeighbour.put("971","");
		// Overseas codes map to an empty list, so a search for any non-empty code other than the
		// key itself finds nothing.
		dptNeighbour.put("972","");
		dptNeighbour.put("973","");
		dptNeighbour.put("974","");
		dptNeighbour.put("976","");
	}
	
	/**
	 * Both arguments must be non-null. A null dpt1 throws at equals, and a null dpt2 throws at
	 * contains when dpt1 has an entry.
	 */
	public static boolean isNeighbour(String dpt1, String dpt2){
		// Equal codes return true before any lookup, so every code counts as its own neighbour,
		// including overseas codes with empty lists.
		if (dpt1.equals(dpt2))
			return true;
		// A code missing from the table gives null here and ends in false instead of failing.
		String neighbour = dptNeighbour.get(dpt1);
		// The check is a substring search over the whole string, not a split on spaces. For "01"
		// the value "39 71 69 38 73 74" contains "38", so ("01","38") is true, and a fragment such
		// as "9" also matches inside "39".
		if ( neighbour != null && neighbour.contains(dpt2))
			return true;
		return false;
	}
}
