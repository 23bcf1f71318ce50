/*
 * Holds one token of text with its start position and a list of explanation ids, and converts it
 * to and from org.json objects. getInstances reads a "token_list" array and hands each element to
 * newInstance(JSONObject), while newInstance(String) parses a single object. toJSON writes the
 * same field names back, and the static toJSONStr wraps a list under "token_list", so its output
 * parses again with getInstances. JSON failures are caught and printed, never rethrown, so callers
 * get partial or empty results instead of exceptions.
 */
package com.solnofen.lamrimLib;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMToken extends LMObj
{
    public static final String FIELD_TOKEN_LIST     = "token_list";
    public static final String FIELD_TOKEN_START_IDX = "start_idx";
    public static final String FIELD_TOKEN_STR      = "token";
    public static final String FIELD_TOKEN_EXPLAN_ID_NUM = "explan_id_num";
    public static final String FIELD_TOKEN_EXPLAN_IDS  = "explan_ids";


    public int     _start_idx;
    public String  _token;

    public int _explan_id_num;
    public ArrayList<Long> _explan_ids;



    public LMToken()
    {
        _start_idx  = 0;
        _explan_id_num = 0;
        _explan_ids = new ArrayList<Long>();

        _obj_type = TYPE_TOKEN;
    }

    public void
    setStartIdx(int start_idx)
    {
        _start_idx = start_idx;
    }

    public int
    getStartIdx()
    {
        return _start_idx;
    }

    public void
    addExplanationId(long explan_id)
    {
        _explan_ids.add(explan_id);
        // The count and the list grow together here, so for a token built by the constructor the
        // count keeps equal to the list size.
        _explan_id_num++;
    }

    /**
     * Returns the count read from JSON, plus one for each addExplanationId.
     */
    public int
    getExplanationIdNum()
    {
        return _explan_id_num;
    }

    public long
    getExplanationId(int idx)
    {
        // An index at or past the list size gives 0 instead of an exception; a negative index
        // still reaches get and throws.
        return (idx < _explan_ids.size()) ? _explan_ids.get(idx) : 0;
    }

    public void
    setToken(String token)
    {
        _token = token;
    }

    public String getToken()
    {
        return _token;
    }

    static public LMToken
    newInstance(String json_str)
    {
        // Stays null when the string is not valid JSON, after the stack trace is printed.
        LMToken token_obj = null;

        try
        {
             JSONObject token_json = new JSONObject(json_str);
            if (token_json != null)
                token_obj = LMToken.newInstance(token_json);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return token_obj;
    }

    static public LMToken
    newInstance(JSONObject token_json)
    {
        // If a required field is missing or of the wrong type, the exception is caught and the
        // partly filled token is returned, not null; fields read before the failure keep their
        // parsed values.
        LMToken token_obj = null;

        try
        {
            token_obj = new LMToken();

            token_obj._it_addr = token_json.getLong(FIELD_IT_ADDR);
            token_obj._token = token_json.getString(FIELD_TOKEN_STR);
            token_obj._start_idx = token_json.getInt(FIELD_TOKEN_START_IDX);

            // The count comes from its own field and the list from the array's length, so the two
            // may differ: with explan_id_num 2 and an array of three ids, the list holds three and
            // getExplanationIdNum reports 2.
            token_obj._explan_id_num = token_json.getInt(FIELD_TOKEN_EXPLAN_ID_NUM);

            if (token_obj._explan_id_num > 0)
            {
                JSONArray exids_json = token_json.getJSONArray(FIELD_TOKEN_EXPLAN_IDS);

                for (int i = 0; i < exids_json.length(); i++)
                {
                    long explan_id = exids_json.getLong(i);
                    token_obj._explan_ids.add(explan_id);
                }


            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return token_obj;
    }




    static public ArrayList<LMToken>
    getInstances(String tokens_str)
    {
        ArrayList<LMToken> token_list = new ArrayList<LMToken>();

        // Null or empty input, or a missing or null token_list, yields an empty list; an error
        // partway through the array keeps the tokens parsed before it.
        if (TextUtils.isEmpty(tokens_str) == false)
        {
            try
            {
                JSONObject tokens_obj = new JSONObject(tokens_str);

                if (tokens_obj.isNull(FIELD_TOKEN_LIST) == false)
                {
                    JSONArray obj_ary = tokens_obj.getJSONArray(FIELD_TOKEN_LIST);
                    for (int i = 0; i < obj_ary.length(); i++)
                    {
                        JSONObject obj = obj_ary.getJSONObject(i);

                        LMToken token = LMToken.newInstance(obj);
                        if (token != null)
                            token_list.add(token);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }


        }

        return token_list;
    }

    public JSONObject
    toJSON()
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            json_obj.put(FIELD_OBJ_TYPE, TYPE_TOKEN);
            json_obj.put(FIELD_IT_ADDR, _it_addr);
            json_obj.put(FIELD_TOKEN_STR, _token);
            json_obj.put(FIELD_TOKEN_START_IDX, _start_idx);
            json_obj.put(FIELD_TOKEN_EXPLAN_ID_NUM, _explan_id_num);

            // The ids array is written only when the count is positive, matching the check in
            // newInstance, and it holds every entry of the list.
            if (_explan_id_num > 0)
            {
                JSONArray exids_json_array = new JSONArray();

                for (int i = 0; i < _explan_ids.size(); i++)
                {
                    Long ex_id = _explan_ids.get(i);

                    exids_json_array.put(i, ex_id.longValue());
                }
                json_obj.put(FIELD_TOKEN_EXPLAN_IDS, exids_json_array);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json_obj;

    }

    public String
    toJSONStr()
    {
        JSONObject json_obj = toJSON();
        return json_obj != null ? json_obj.toString() : null;
    }


    static public String
    toJSONStr(ArrayList<LMToken> tokens)
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            // An empty list gives "{}", which getInstances turns back into an empty list because
            // isNull is true for an absent key.
            if (tokens.size() > 0)
            {
                JSONArray tokens_json_array = new JSONArray();

                for (int i = 0; i < tokens.size(); i++)
                {
                    LMToken token = tokens.get(i);
                    tokens_json_array.put(i, token.toJSON());
                }
                json_obj.put(FIELD_TOKEN_LIST, tokens_json_array);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json_obj.toString();

    }
}
