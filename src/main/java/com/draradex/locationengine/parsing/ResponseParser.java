/*
 * Parses one scan response from JSON with single-letter keys into a ScanResponse by walking three
 * levels of nesting: the top-level object, an array of group objects, and inside each group an
 * array of access point objects. Keys the parser does not recognise at any level are passed to
 * skipValue, so extra fields are ignored. Timestamps flow upward: each parsed point writes its
 * timestamp into its group, and each finished group writes its timestamp into the response, so the
 * last value written wins.
 */
package com.draradex.locationengine.parsing;

import android.util.JsonReader;
import android.util.JsonToken;

import com.draradex.locationengine.core.scan.model.AccessPoint;
import com.draradex.locationengine.core.scan.model.AccessPointGroup;
import com.draradex.locationengine.core.scan.model.ScanResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.util.JsonToken.BOOLEAN;

public final class ResponseParser
{
	/**
	 * The reader must be positioned at the start of an object, and exactly one object is consumed;
	 * the outer do/while runs only once because of the break before its end.
	 */
	public static final ScanResponse parse(JsonReader reader) throws IOException
	{
		final ScanResponse response = new ScanResponse();
		// Stays 0 when there is neither a top-level "z" key nor any group.
		response.timestamp = 0;
		
		do
		{
			reader.beginObject();
			while (reader.hasNext())
			{
				switch (reader.nextName())
				{
					case "z":
					{
						response.timestamp = reader.nextLong();
						break;
					}
					case "a":
					{
						reader.beginArray();
						while (reader.hasNext())
						{
							final AccessPointGroup group = new AccessPointGroup();
							// Runs only once per array element because of the break after the
							// group is added; each element becomes exactly one group.
							do
							{
								reader.beginObject();
								while (reader.hasNext())
								{
									final String k0 = reader.nextName();
									switch (k0)
									{
										case "z":
										{
											group.timestamp = reader.nextLong();
											break;
										}
										case "m":
										{
											reader.beginArray();
											while (reader.hasNext())
											{
												final AccessPoint point = new AccessPoint();
												reader.beginObject();
												while (reader.hasNext())
												{
													final String k1 = reader.nextName();
													switch (k1)
													{
														case "z":
														{
															point.timestamp = reader.nextLong();
															break;
														}
														case "e":
														{
															point.mac = reader.nextLong();
															break;
														}
														case "l":
														{
															point.ssid = reader.nextLong();
															break;
														}
														case "j":
														{
															reader.beginArray();
															// The array length is not known ahead, so values are
															// collected in a list and then copied into a double
															// array; for example [1.5, 2] gives a two-element
															// array, and [] gives a zero-length array.
															List<Double> values = new ArrayList<Double>();
															while (reader.hasNext())
															{
																double value = reader.nextDouble();
																values.add(value);
															}
															reader.endArray();
															double[] ary = new double[values.size()];
															for (int i = 0; i < values.size(); i++)
																ary[i] = values.get(i);
															point.values = ary;
															break;
														}
														case "y":
														{
															point.security = reader.nextLong();
															break;
														}
														case "u":
														{
															point.signal = reader.nextDouble();
															break;
														}
														case "d":
														{
															// Peeks at the token first, throwing
															// IllegalStateException on any other token type.
															final JsonToken token = reader.peek();
															if (token != BOOLEAN)
																throw new IllegalStateException("Expected a boolean but was " + token);
															boolean hidden = reader.nextBoolean();
															point.hidden = hidden;
															break;
														}
														case "t":
														{
															point.noise = reader.nextDouble();
															break;
														}
														case "c":
														{
															point.channel = reader.nextLong();
															break;
														}
														default:
														{
															reader.skipValue();
															break;
														}
													}
												}
												reader.endObject();
												group.points.add(point);
												// Overwrites the group timestamp after every point,
												// so points with "z" of 5 and then 9 leave the group
												// at 9, unless the group's own "z" key comes after
												// its "m" array.
												group.timestamp = point.timestamp;
											}
											reader.endArray();
											break;
										}
										default:
										{
											reader.skipValue();
											break;
										}
									}
								}
								reader.endObject();
								response.groups.add(group);
								// Same rule one level up: the response takes the timestamp of the
								// last group parsed, unless a top-level "z" key appears after the
								// "a" array.
								response.timestamp = group.timestamp;
								break;
							} while (true);
						}
						reader.endArray();
						break;
					}
					default:
					{
						reader.skipValue();
					}
				}
			}
			reader.endObject();
			break;
		} while (true);

		return response;
	}
}
