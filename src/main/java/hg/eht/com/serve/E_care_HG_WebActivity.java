package hg.eht.com.serve;

/**
 * 网页界面: shows "title" and loads "url" when "isLoad" is true, otherwise shows the instructions
 * page of "itemId" from the server, exactly as E_care_HG_SLTWebActivity does.
 */
public class E_care_HG_WebActivity extends E_care_HG_SLTWebActivity {
}
