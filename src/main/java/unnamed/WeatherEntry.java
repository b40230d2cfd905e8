/*
 * Carries one weather record: its time, also split into date parts, the place, temperatures,
 * humidity, condition codes and texts, cloud, wind, rain, snow, sun times and UV. It is a mutable
 * bean with a getter and a setter for each private field, plus two public description strings that
 * have no accessors. It is built either empty and filled through setters, or through the long
 * constructor that sets everything except weather2Id, weatherAvgId and the two public strings.
 * EntryType tags the record's kind, and toString renders all fields, turning time into a Date.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable with no declared serialVersionUID, so the runtime computes one from the class
 * structure; adding, removing or retyping a field changes it, and objects serialized before the
 * change then fail to deserialize with InvalidClassException. BaseColumns only contributes its _ID
 * and _COUNT constants.
 */
public class WeatherEntry implements BaseColumns, Serializable {

  /**
   * Kind of record; the no-arg constructor leaves type null, so getType can return null until
   * setType or the full constructor sets it.
   */
  public enum EntryType {
    CURRENT,
    FORECAST,
    DAILY,
  }

  /**
   * equals and hashCode are not overridden, so two entries with the same id are still different
   * objects to collections.
   */
  private long id;

  /**
   * Read as milliseconds since the epoch, since toString passes it to new Date(time); year, week,
   * month, day, hour and minute are stored separately and never derived from it here, so callers
   * must keep them consistent.
   */
  private long time;

  private int year;

  private int week;

  private int month;

  private int day;

  private int hour;

  private int minute;

  private EntryType type;

  private long cityId;

  private String cityName;

  private double locationLatitude;

  private double locationLongitude;

  private float temperatureCurrent;

  private float temperatureMin;

  private float temperatureMax;

  private int humidity;

  /**
   * A byte, so callers must cast wider ints when setting it, and values outside -128 to 127 wrap;
   * for example, (byte) 200 stores -56. The same applies to weather2Id and weatherAvgId.
   */
  private byte weatherId;

  private int conditionId;

  private String conditionMain;

  private String conditionDescription;

  private int cloudsAll;

  private float windSpeed;

  private float windDeg;

  private float rainValue;

  private String rainUnit;

  /**
   * Stored as an int, like snowProbability, although both getters return float.
   */
  private int rainProbability;

  private float snowValue;

  private String snowUnit;

  private int snowProbability;

  /**
   * sunRise and sunSet are kept as plain longs with no conversion in this class; toString prints
   * them as raw numbers, unlike time.
   */
  private long sunRise;

  private long sunSet;

  private int uvIndex;

  /**
   * weather2Id and weatherAvgId are not parameters of the full constructor, so they stay 0 until
   * their setters are called.
   */
  private byte weather2Id;

  private byte weatherAvgId;

  /**
   * These two public strings are set by no constructor, so they are null until assigned directly,
   * and toString then prints null for them.
   */
  public String conditionDescriptionAverage;

  public String conditionDescriptionAmPm;

  /**
   * Leaves every field at its Java default, with numbers 0 and strings and type null, for code
   * that fills the entry through setters.
   */
  public WeatherEntry() {

  }

  /**
   * Positional constructor with many same-typed neighbours: temperatureCurrent, temperatureMin and
   * temperatureMax are all float, and year through minute are all int, so a swapped argument
   * compiles and lands in the wrong field. No value is checked or range-limited.
   */
  public WeatherEntry(
      long id,
      long time,
      int year,
      int week,
      int month,
      int day,
      int hour,
      int minute,
      EntryType type,
      long cityId,
      String cityName,
      double locationLatitude,
      double locationLongitude,
      float temperatureCurrent,
      float temperatureMin,
      float temperatureMax,
      int humidity,
      byte weatherId,
      int conditionId,
      String conditionMain,
      String conditionDescription,
      int cloudsAll,
      float windSpeed,
      float windDeg,
      float rainValue,
      String rainUnit,
      int rainProbability,
      float snowValue,
      String snowUnit,
      int snowProbability,
      long sunRise,
      long sunSet,
      int uvIndex) {
    this.id = id;
    this.time = time;
    this.year = year;
    this.week = week;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.type = type;
    this.cityId = cityId;
    this.cityName = cityName;
    this.locationLatitude = locationLatitude;
    this.locationLongitude = locationLongitude;
    this.temperatureCurrent = temperatureCurrent;
    this.temperatureMin = temperatureMin;
    this.temperatureMax = temperatureMax;
    this.humidity = humidity;
    this.weatherId = weatherId;
    this.conditionId = conditionId;
    this.conditionMain = conditionMain;
    this.conditionDescription = conditionDescription;
    this.cloudsAll = cloudsAll;
    this.windSpeed = windSpeed;
    this.windDeg = windDeg;
    this.rainValue = rainValue;
    this.rainUnit = rainUnit;
    this.rainProbability = rainProbability;
    this.snowValue = snowValue;
    this.snowUnit = snowUnit;
    this.snowProbability = snowProbability;
    this.sunRise = sunRise;
    this.sunSet = sunSet;
    this.uvIndex = uvIndex;
  }

  public EntryType getType() {
    return type;
  }

  public int getUvIndex()
  {
    return uvIndex;
  }

  public byte getWeather2Id()
  {
    return weather2Id;
  }

  public byte getWeatherAvgId()
  {
    return weatherAvgId;
  }

  public byte getWeatherId()
  {
    return weatherId;
  }

  public int getWeek()
  {
    return week;
  }

  public float getWindDeg()
  {
    return windDeg;
  }

  public float getWindSpeed()
  {
    return windSpeed;
  }

  public int getYear()
  {
    return year;
  }

  /**
   * Setters assign without validation, so setHumidity(150) or setMonth(13) is stored as given, and
   * any range rule belongs to callers.
   */
  public void setCityId(long cityId)
  {
    this.cityId = cityId;
  }

  public void setCityName(String cityName)
  {
    this.cityName = cityName;
  }

  public void setCloudsAll(int cloudsAll)
  {
    this.cloudsAll = cloudsAll;
  }

  public void setConditionDescription(String conditionDescription)
  {
    this.conditionDescription = conditionDescription;
  }

  public void setConditionId(int conditionId)
  {
    this.conditionId = conditionId;
  }

  public void setConditionMain(String conditionMain)
  {
    this.conditionMain = conditionMain;
  }

  public void setDay(int day)
  {
    this.day = day;
  }

  public void setHour(int hour)
  {
    this.hour = hour;
  }

  public void setHumidity(int humidity)
  {
    this.humidity = humidity;
  }

  public void setId(long id)
  {
    this.id = id;
  }

  public void setLocationLatitude(double locationLatitude)
  {
    this.locationLatitude = locationLatitude;
  }

  public void setLocationLongitude(double locationLongitude)
  {
    this.locationLongitude = locationLongitude;
  }

  public void setMinute(int minute)
  {
    this.minute = minute;
  }

  public void setMonth(int month)
  {
    this.month = month;
  }

  public void setRainProbability(int rainProbability)
  {
    this.rainProbability = rainProbability;
  }

  public void setRainUnit(String rainUnit)
  {
    this.rainUnit = rainUnit;
  }

  public void setRainValue(float rainValue)
  {
    this.rainValue = rainValue;
  }

  public long getCityId()
  {
    return cityId;
  }

  public void setSnowProbability(int snowProbability)
  {
    this.snowProbability = snowProbability;
  }

  public String getCityName()
  {
    return cityName;
  }

  public void setSnowUnit(String snowUnit)
  {
    this.snowUnit = snowUnit;
  }

  public int getCloudsAll()
  {
    return cloudsAll;
  }

  public void setSnowValue(float snowValue)
  {
    this.snowValue = snowValue;
  }

  public String getConditionDescription()
  {
    return conditionDescription;
  }

  public void setSunRise(long sunRise)
  {
    this.sunRise = sunRise;
  }

  public int getConditionId()
  {
    return conditionId;
  }

  public void setSunSet(long sunSet)
  {
    this.sunSet = sunSet;
  }

  public String getConditionMain()
  {
    return conditionMain;
  }

  public void setTemperatureCurrent(float temperatureCurrent)
  {
    this.temperatureCurrent = temperatureCurrent;
  }

  public int getDay()
  {
    return day;
  }

  public void setTemperatureMax(float temperatureMax)
  {
    this.temperatureMax = temperatureMax;
  }

  public int getHour()
  {
    return hour;
  }

  public void setTemperatureMin(float temperatureMin)
  {
    this.temperatureMin = temperatureMin;
  }

  public int getHumidity()
  {
    return humidity;
  }

  public void setTime(long time)
  {
    this.time = time;
  }

  public long getId()
  {
    return id;
  }

  public void setType(EntryType type)
  {
    this.type = type;
  }

  public double getLocationLatitude()
  {
    return locationLatitude;
  }

  public void setUvIndex(int uvIndex)
  {
    this.uvIndex = uvIndex;
  }

  public double getLocationLongitude()
  {
    return locationLongitude;
  }

  public void setWeather2Id(byte weather2Id)
  {
    this.weather2Id = weather2Id;
  }

  public int getMinute()
  {
    return minute;
  }

  public void setWeatherAvgId(byte weatherAvgId)
  {
    this.weatherAvgId = weatherAvgId;
  }

  public int getMonth()
  {
    return month;
  }

  public void setWeatherId(byte weatherId)
  {
    this.weatherId = weatherId;
  }

  /**
   * Implicit int-to-float widening: a stored 40 is returned as 40.0f.
   */
  public float getRainProbability()
  {
    return rainProbability;
  }

  public void setWeek(int week)
  {
    this.week = week;
  }

  public String getRainUnit()
  {
    return rainUnit;
  }

  public void setWindDeg(float windDeg)
  {
    this.windDeg = windDeg;
  }

  public float getRainValue()
  {
    return rainValue;
  }

  public void setWindSpeed(float windSpeed)
  {
    this.windSpeed = windSpeed;
  }

  public float getSnowProbability()
  {
    return snowProbability;
  }

  public void setYear(int year)
  {
    this.year = year;
  }

  public String getSnowUnit()
  {
    return snowUnit;
  }

  public float getSnowValue()
  {
    return snowValue;
  }

  /**
   * Concatenates every field, including the two public strings; null strings print as the text
   * null through string concatenation, and time is shown by Date.toString, which formats it in the
   * JVM's default time zone.
   */
  @Override
  public String toString() {
    return "WeatherEntry{"
        + "id="
        + id
        + ", time="
        + new Date(time)
        + ", year="
        + year
        + ", week="
        + week
        + ", month="
        + month
        + ", day="
        + day
        + ", hour="
        + hour
        + ", minute="
        + minute
        + ", type="
        + type
        + ", cityId="
        + cityId
        + ", cityName='"
        + cityName
        + '\''
        + ", locationLatitude="
        + locationLatitude
        + ", locationLongitude="
        + locationLongitude
        + ", temperatureCurrent="
        + temperatureCurrent
        + ", temperatureMin="
        + temperatureMin
        + ", temperatureMax="
        + temperatureMax
        + ", humidity="
        + humidity
        + ", weatherId="
        + weatherId
        + ", conditionId="
        + conditionId
        + ", conditionMain='"
        + conditionMain
        + '\''
        + ", conditionDescription='"
        + conditionDescription
        + '\''
        + ", cloudsAll="
        + cloudsAll
        + ", windSpeed="
        + windSpeed
        + ", windDeg="
        + windDeg
        + ", rainValue="
        + rainValue
        + ", rainUnit='"
        + rainUnit
        + '\''
        + ", rainProbability="
        + rainProbability
        + ", snowValue="
        + snowValue
        + ", snowUnit='"
        + snowUnit
        + '\''
        + ", snowProbability="
        + snowProbability
        + ", sunRise='"
        + sunRise
        + '\''
        + ", sunSet='"
        + sunSet
        + '\''
        + ", uvIndex='"
        + uvIndex
        + '\''
        + ", weather2Id="
        + weather2Id
        + ", weatherAvgId="
        + weatherAvgId
        + ", conditionDescriptionAverage='"
        + conditionDescriptionAverage
        + '\''
        + ", conditionDescriptionAmPm='"
        + conditionDescriptionAmPm
        + '\''
        + '}';
  }

  public long getSunRise()
  {
    return sunRise;
  }

  public long getSunSet()
  {
    return sunSet;
  }

  public float getTemperatureCurrent()
  {
    return temperatureCurrent;
  }

  public float getTemperatureMax()
  {
    return temperatureMax;
  }

  public float getTemperatureMin()
  {
    return temperatureMin;
  }

  /**
   * Returns the raw epoch-millisecond value, not the formatted Date that toString shows.
   */
  public long getTime()
  {
    return time;
  }
}
