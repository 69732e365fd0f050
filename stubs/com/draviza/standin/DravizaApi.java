/*
 * Stand-in for the DraviZa account / customer-service server: every path of com.draviza.sdk.api.ApiUrls,
 * with the JSON bodies NetworkClient sends and the {code, desc, data} answers AccountApi, UserApi,
 * CustomerServiceApi and PendingOrderFragment read. Accounts, tokens, codes, questions, replies,
 * roles and orders live in memory. Staff replies are added by hand: POST /admin/replies {questionId, content};
 * GET /admin/codes shows the SMS / e-mail codes not used yet (they are also printed to the log).
 */
package com.draviza.standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class DravizaApi {

    static class User {
        long id;
        String account, token, openType, nickName, mobile = "", email = "";
        transient String password;
    }

    static class Question {
        long id;
        String userId, type, title, content, picUrl, status = "UNDEALED", createdTime;
        String roleId, roleName, serverId, serverName, os, osVersion, model;
        int unreadReply;
    }

    static class Reply {
        long id, questionId;
        String content, userId, userName, createdTime, managerAccount;
        int fromUser, star;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> accounts = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** 手机号或邮箱 → 已发出的验证码 (只能用一次) */
    private final Map<String, String> codes = new HashMap<>();
    /** oldPhoneValidatedToken → 用户 (只能用一次) */
    private final Map<String, User> validated = new HashMap<>();
    private final Map<Long, Question> questions = new LinkedHashMap<>();
    private final Map<Long, Reply> replies = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> roles = new HashMap<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private long nextUserId = 10001, nextQuestionId = 1, nextReplyId = 1;

    /** path 不带开头的 "/"; 返回 null 表示没有这个接口 */
    Object handle(String method, String path, Map<String, String> query, Map<String, String> b, String accessToken, String base) {
        String r = method + " " + path;
        String last = path.substring(path.lastIndexOf('/') + 1);
        // 不需要 token 的接口
        if (r.equals("POST v1/accounts/registrations")) {
            return register(b);
        } else if (r.equals("POST v1/accounts/sessions")) {
            User u = accounts.get(b.get("account"));
            if (u == null || !u.password.equalsIgnoreCase(b.get("password"))) {
                return answer(2, "帳號或密碼錯誤", null);
            }
            return ok(issueToken(u));
        } else if (r.matches("POST v1/mobiles/[^/]+") && !last.equals("retrievals")) {
            return sendCode("+" + b.get("countryCode") + " " + last, last);
        } else if (r.equals("POST v1/mobiles/retrievals")) {
            User u = accounts.get(b.get("account"));
            if (u == null || !u.mobile.equals(b.get("mobile"))) {
                return answer(1, "帳號與手機號碼不符", null);
            } else if (!useCode(b.get("mobile"), b.get("verifyCode"))) {
                return answer(3, "驗證碼錯誤", null);
            }
            u.password = b.get("password");
            return answer(0, "密碼已重設", null);
        } else if (r.equals("POST v1/cipher-codes/retrievals")) {
            User u = accounts.get(b.get("account"));
            if (u == null || u.email.isEmpty() || !u.email.equalsIgnoreCase(b.get("email"))) {
                return answer(1, "帳號與信箱不符", null);
            }
            String pwd = Long.toString(100000000L + random.nextInt(900000000), 36);
            u.password = StandInServer.md5(pwd.getBytes());
            StandInServer.log("e-mail to " + u.email + ": new password of " + u.account + " is " + pwd);
            return answer(0, "新密碼已寄到信箱", null);
        } else if (r.equals("GET v1/configs")) {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("windowEnable", true);
            config.put("bhmtUrl", base + "pages/bhmt");
            config.put("fbAppFansUrl", "fb://facewebmodal/f?href=" + base + "pages/fans");
            config.put("fbWebFansUrl", base + "pages/fans");
            config.put("gameManualUrl", base + "pages/manual");
            return ok(config);
        } else if (r.equals("POST v1/fcm-tokens")) {
            fcmTokens.put(b.get("subjectId"), b.get("fcmToken"));
            return ok(null);
        } else if (r.equals("GET admin/codes")) {
            return ok(codes);
        } else if (r.equals("POST admin/replies")) {
            Question q = questions.get(Long.parseLong(b.get("questionId")));
            if (q == null) {
                return answer(1, "沒有這個問題", null);
            }
            q.status = "REPLYED";
            q.unreadReply++;
            return ok(addReply(q, b.get("content"), 1, null, b.getOrDefault("managerAccount", "客服")));
        }

        // 以下都要 accessToken
        User u = tokens.get(accessToken);
        if (u == null) {
            return answer(110013, "登入已失效，請重新登入", null);
        }
        if (r.equals("POST v1/accounts")) {
            // 这里没有游客帐号: 用手机验证码注册一个新的 DraviZa 帐号并登入
            Map<String, Object> res = register(b);
            return res.get("code").equals(0) ? ok(issueToken(accounts.get(b.get("account")))) : res;
        } else if (r.equals("GET v1/bindings/mobile")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("mobile", u.mobile);
            // 没绑手机时直接给验证凭证, 绑定手机不需要验证旧手机
            data.put("oldPhoneValidatedToken", u.mobile.isEmpty() ? newValidated(u) : "");
            return ok(data);
        } else if (r.equals("GET v1/bindings/email")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("email", u.email);
            return ok(data);
        } else if (r.equals("POST v1/bindings/mobile/codes")) {
            return sendCode("+" + b.get("countryCode") + " " + b.get("mobile"), b.get("mobile"));
        } else if (r.equals("PUT v1/bindings/mobile/validations")) {
            if (u.mobile.isEmpty() || !u.mobile.equals(b.get("mobile"))) {
                return answer(1, "不是綁定的手機號碼", null);
            }
            return useCode(u.mobile, b.get("verifyCode")) ? validatedAnswer(u) : answer(3, "驗證碼錯誤", null);
        } else if (r.equals("POST v1/bindings/email/codes")) {
            return u.email.isEmpty() ? answer(1, "尚未綁定信箱", null) : sendCode("e-mail " + u.email, u.email);
        } else if (r.equals("PUT v1/bindings/email/validations")) {
            return useCode(u.email, b.get("verifyCode")) ? validatedAnswer(u) : answer(3, "驗證碼錯誤", null);
        } else if (r.matches("PUT v2/mobiles/[^/]+/verifications")) {
            String mobile = path.split("/")[2];
            if (validated.get(b.get("oldPhoneValidatedToken")) != u) {
                return answer(4, "請先驗證舊手機", null);
            } else if (!useCode(mobile, b.get("verifyCode"))) {
                return answer(3, "驗證碼錯誤", null);
            }
            validated.remove(b.get("oldPhoneValidatedToken"));
            u.mobile = mobile;
            return answer(0, "手機號碼已綁定", u);
        } else if (r.matches("POST v1/emails/[^/]+/verifications")) {
            String email = path.split("/")[2];
            return sendCode("e-mail " + email, email);
        } else if (r.equals("POST v2/emails")) {
            if (validated.get(b.get("oldPhoneValidatedToken")) != u) {
                return answer(4, "請先驗證舊手機", null);
            } else if (!useCode(b.get("email"), b.get("code"))) {
                return answer(3, "驗證碼錯誤", null);
            }
            validated.remove(b.get("oldPhoneValidatedToken"));
            u.email = b.get("email");
            return answer(0, "信箱已綁定", u);
        } else if (r.equals("POST v2/cipher-codes")) {
            if (validated.get(b.get("oldPhoneValidatedToken")) != u) {
                return answer(4, "請先驗證舊手機", null);
            } else if (!u.password.equalsIgnoreCase(b.get("password"))) {
                return answer(2, "舊密碼錯誤", null);
            }
            validated.remove(b.get("oldPhoneValidatedToken"));
            u.password = b.get("newPassword");
            return answer(0, "密碼已修改", null);
        } else if (r.equals("POST v1/roles")) {
            roles.put(u.id, b);
            StandInServer.log("role of user " + u.id + ": " + b);
            return ok(null);
        }
        return customerService(r, last, query, b, u, base);
    }

    /** 客服: 问题、回复、评分、OSS 凭证; 订单补单 */
    private Object customerService(String r, String last, Map<String, String> query, Map<String, String> b, User u, String base) {
        if (r.equals("POST v1/complaints")) {
            Question q = new Question();
            q.id = nextQuestionId++;
            q.userId = String.valueOf(u.id);
            q.type = b.get("type");
            q.content = b.get("content");
            q.title = q.content.length() > 20 ? q.content.substring(0, 20) : q.content;
            q.picUrl = b.get("picUrl");
            q.createdTime = now();
            q.roleId = b.get("roleId");
            q.roleName = b.get("roleName");
            q.serverId = b.get("serverId");
            q.serverName = b.get("serverName");
            q.os = b.get("os");
            q.osVersion = b.get("osVersion");
            q.model = b.get("model");
            questions.put(q.id, q);
            return ok(q);
        } else if (r.equals("GET v1/complaints/list")) {
            List<Question> list = new ArrayList<>();
            for (Question q : questions.values()) {
                if (q.userId.equals(String.valueOf(u.id))) {
                    list.add(q);
                }
            }
            int size = Integer.parseInt(query.getOrDefault("pageSize", "50"));
            int from = Math.min(list.size(), Integer.parseInt(query.getOrDefault("pageNo", "0")) * size);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", list.size());
            data.put("list", list.subList(from, Math.min(list.size(), from + size)));
            return ok(data);
        } else if (r.matches("DELETE v1/complaints/\\d+")) {
            Question q = ownQuestion(last, u);
            if (q == null) {
                return answer(1, "沒有這個問題", null);
            }
            questions.remove(q.id);
            replies.values().removeIf(reply -> reply.questionId == q.id);
            return ok(null);
        } else if (r.matches("POST v1/complaints/closed/\\d+")) {
            Question q = ownQuestion(last, u);
            if (q == null) {
                return answer(1, "沒有這個問題", null);
            }
            q.status = "FINISHED";
            return ok(q);
        } else if (r.equals("POST v1/replications")) {
            Question q = ownQuestion(b.get("questionId"), u);
            if (q == null) {
                return answer(1, "沒有這個問題", null);
            }
            q.status = "UNDEALED";
            return ok(addReply(q, b.get("content"), 0, u, null));
        } else if (r.matches("GET v1/replications/\\d+")) {
            Question q = ownQuestion(last, u);
            if (q == null) {
                return answer(1, "沒有這個問題", null);
            }
            q.unreadReply = 0;
            List<Reply> list = new ArrayList<>();
            for (Reply reply : replies.values()) {
                if (reply.questionId == q.id) {
                    list.add(reply);
                }
            }
            int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
            int from = Math.min(list.size(), Integer.parseInt(query.getOrDefault("pageNo", "0")) * size);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", list.size());
            data.put("list", list.subList(from, Math.min(list.size(), from + size)));
            return ok(data);
        } else if (r.matches("PUT v1/replications/ratings/\\d+")) {
            Reply reply = replies.get(Long.parseLong(last));
            if (reply == null || ownQuestion(String.valueOf(reply.questionId), u) == null) {
                return answer(1, "沒有這個回覆", null);
            }
            reply.star = Integer.parseInt(b.get("star"));
            StandInServer.log("reply " + reply.id + " rated " + reply.star + " stars");
            return ok(reply);
        } else if (r.equals("GET v1/files/token")) {
            Map<String, Object> credentials = new LinkedHashMap<>();
            credentials.put("accessKeyId", "STS." + newToken().substring(0, 16));
            credentials.put("accessKeySecret", newToken());
            credentials.put("securityToken", newToken());
            credentials.put("expiration", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(System.currentTimeMillis() + 3600_000)));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("credentials", credentials);
            data.put("endpoint", base);
            data.put("bucket", "sgzsdk-oss");
            return ok(data);
        } else if (r.matches("POST v1/orders/[^/]+/payments")) {
            String orderNum = r.split("/")[2];
            b.put("userId", String.valueOf(u.id));
            orders.put(orderNum, b);
            StandInServer.log("payment of order " + orderNum + ": " + b);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("orderNum", orderNum);
            return ok(data);
        }
        return null;
    }

    private Map<String, Object> register(Map<String, String> b) {
        if (accounts.containsKey(b.get("account"))) {
            return answer(2, "帳號已存在", null);
        } else if (!useCode(b.get("mobile"), b.get("verifyCode"))) {
            return answer(3, "驗證碼錯誤", null);
        }
        User u = new User();
        u.id = nextUserId++;
        u.account = b.get("account");
        u.password = b.get("password");
        u.openType = b.getOrDefault("openType", "DRAVIZA");
        u.nickName = u.account;
        u.mobile = b.get("mobile");
        accounts.put(u.account, u);
        return answer(0, "註冊成功", u);
    }

    private User issueToken(User u) {
        u.token = newToken();
        tokens.put(u.token, u);
        return u;
    }

    private Map<String, Object> sendCode(String to, String key) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(key, code);
        StandInServer.log("code to " + to + ": " + code);
        return answer(0, "驗證碼已發送", null);
    }

    private boolean useCode(String key, String code) {
        if (key != null && code != null && code.equals(codes.get(key))) {
            codes.remove(key);
            return true;
        }
        return false;
    }

    private String newValidated(User u) {
        String token = newToken();
        validated.put(token, u);
        return token;
    }

    private Map<String, Object> validatedAnswer(User u) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("oldPhoneValidatedToken", newValidated(u));
        return ok(data);
    }

    private Question ownQuestion(String id, User u) {
        Question q = id == null || !id.matches("\\d+") ? null : questions.get(Long.parseLong(id));
        return q != null && q.userId.equals(String.valueOf(u.id)) ? q : null;
    }

    private Reply addReply(Question q, String content, int fromUser, User u, String manager) {
        Reply reply = new Reply();
        reply.id = nextReplyId++;
        reply.questionId = q.id;
        reply.content = content;
        reply.fromUser = fromUser;
        reply.userId = u == null ? q.userId : String.valueOf(u.id);
        reply.userName = u == null ? manager : u.account;
        reply.managerAccount = manager;
        reply.createdTime = now();
        replies.put(reply.id, reply);
        return reply;
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> ok(Object data) {
        return answer(0, "成功", data);
    }

    private static Map<String, Object> answer(int code, String desc, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("desc", desc);
        answer.put("data", data);
        return answer;
    }
}
