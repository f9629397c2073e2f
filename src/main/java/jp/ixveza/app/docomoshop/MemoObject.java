/*
 * Holds one memo's fields as public values with matching getters and no other behaviour.
 */
package jp.ixveza.app.docomoshop;

/**
 * メモ情報保持クラス
 *
 */
public class MemoObject {
    /**
     * Starts at 0, the key value MemoDetailActivity treats as a memo with no stored row.
     */
    public int memo_id = 0;
    public String memo_title;
    public String memo_body;
    public int memo_flg;
    public String memo_create_date;
    public String memo_modify_date;

    public MemoObject() {
    }

    public int getMemoId() {
        return memo_id;
    }

    public String getMemoTitle() {
        return memo_title;
    }

    public String getMemoBody() {
        return memo_body;
    }

    public int getMemoFlg() {
        return memo_flg;
    }

    public String getMemoCreateDate() {
        return memo_create_date;
    }

    public String getMemoModifyDate() {
        return memo_modify_date;
    }
}
