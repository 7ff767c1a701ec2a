<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<p>Cluster enabled: <c:out value="${isClusterEnabled}" /></p>

<c:if test="${not empty listNodes}">
	<h3>Cluster nodes</h3>
	<table>
		<tr>
			<th>Role</th><th>Node ID</th><th>Name</th><th>Address</th><th>Pod name</th><th>Local</th>
		</tr>
		<c:forEach items="${listNodes}" var="entry">
			<tr>
				<td><c:out value="${entry.key}" /></td>
				<td><c:out value="${entry.value.nodeID}" /></td>
				<td><c:out value="${entry.value.nodeName}" /></td>
				<td><c:out value="${entry.value.nodeAddress}" /></td>
				<td><c:out value="${entry.value.nodePodName}" /></td>
				<td><c:out value="${entry.value.localNode}" /></td>
			</tr>
		</c:forEach>
	</table>
</c:if>

<h3>Signed-in users</h3>
<c:choose>
	<c:when test="${not empty map}">
		<table>
			<tr>
				<th>User ID</th><th>Screen name</th><th>Email</th><th>Full name</th><th>Login IP</th><th>Last path</th><th>Node</th><th></th>
			</tr>
			<c:forEach items="${map}" var="entry">
				<tr>
					<td><c:out value="${entry.value.userID}" /></td>
					<td><c:out value="${entry.value.screenName}" /></td>
					<td><c:out value="${entry.value.email}" /></td>
					<td><c:out value="${entry.value.fullName}" /></td>
					<td><c:out value="${entry.value.loginIP}" /></td>
					<td><c:out value="${entry.value.lastPath}" /></td>
					<td><c:out value="${entry.value.clusterNodeId}" /></td>
					<td>
						<portlet:actionURL name="kickUser" var="kickUserURL">
							<portlet:param name="sessionID" value="${entry.key}" />
						</portlet:actionURL>
						<form action="${kickUserURL}" method="post">
							<button type="submit">Kick</button>
						</form>
					</td>
				</tr>
			</c:forEach>
		</table>
	</c:when>
	<c:otherwise>
		<p>No users are signed in.</p>
	</c:otherwise>
</c:choose>
